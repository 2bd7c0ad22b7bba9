/*
 * Launches the login activity under Robolectric and checks that its container holds the
 * mobile-number fragment with the number field shown. The backend and S3 servers are started once
 * before the class and stopped after it. When the start.png system property names a file, the test
 * also draws the whole window into a bitmap and writes it there as a PNG. The activity is taken
 * through pause, stop and destroy at the end.
 */
package com.dordavia.sling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dordavia.backend.BackendServer;
import com.dordavia.betterplace.R;
import com.dordavia.s3.S3Server;
import com.dordavia.sling.ui.MobileNumberFragment;
import com.dordavia.sling.ui.ScrLogin;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with the backend and S3 stand-ins running: the launcher shows the mobile-number
 * screen. With -Dstart.png=FILE the screen is also written to FILE (README, "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Both servers listen on their default ports; S3 keeps its objects under target/s3,
        // relative to the working directory.
        BackendServer.start(BackendServer.DEFAULT_PORT);
        S3Server.start(S3Server.DEFAULT_PORT, new File("target/s3"));
    }

    @AfterClass
    public static void stopStandIns() {
        BackendServer.stop();
        S3Server.stop();
    }

    @Test
    public void launcherShowsTheMobileNumberScreen() throws Exception {
        // setup() takes the activity through create, start, resume and making it visible.
        ActivityController<ScrLogin> controller = Robolectric.buildActivity(ScrLogin.class).setup();
        ScrLogin activity = controller.get();
        // Runs the tasks waiting on the main looper, such as a pending fragment transaction, so
        // the container is filled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof MobileNumberFragment);
        assertTrue(activity.findViewById(R.id.etMobileNo).isShown());

        String png = System.getProperty("start.png");
        if (png != null) {
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
            // what lets draw() put real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // A screen left open would go on hearing the bus in the tests after.
        controller.pause().stop().destroy();
    }
}

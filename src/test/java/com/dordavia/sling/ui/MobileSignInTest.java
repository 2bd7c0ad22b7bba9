/*
 * Drives the login screen through Robolectric against a local backend started once per class on
 * its default port. Each test starts from cleared preferences and a newly set-up screen with India
 * picked in the country dialog. It then types into the views and clicks, and waits on asynchronous
 * replies with Waits.until. The OTP the backend sent is read back by the full number with the
 * country code and without the plus sign.
 */
package com.dordavia.sling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.backend.BackendServer;
import com.dordavia.betterplace.R;
import com.dordavia.sling.Waits;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.PreferenceStore;
import com.google.android.material.textfield.TextInputLayout;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in with a mobile number on the first screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileSignInTest {

    private ActivityController<ScrLogin> screen;
    private ScrLogin activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start(BackendServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void openTheScreenAndPickIndia() throws Exception {
        OwnDatabase.open();
        // Test classes share one sandbox: settings of a test before (a sign-in, another BASE_URL) go.
        Field preferences = PreferenceStore.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        ((SharedPreferences) preferences.get(PreferenceStore.getInstance())).edit().clear().commit();
        // setup takes the activity through create, start and resume, so the views can be clicked
        // at once.
        screen = Robolectric.buildActivity(ScrLogin.class).setup();
        activity = screen.get();
        activity.findViewById(R.id.llCountryCode).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // Lets the dialog lay out its list. getChildCount counts only laid-out rows, so India must
        // be among the rows shown.
        idle();
        RecyclerView list = picker.findViewById(R.id.rvCountries);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Every laid-out row whose name reads India is clicked. The country code check below
            // confirms the choice took effect.
            if (((TextView) row.findViewById(R.id.tvCountryName)).getText().toString().equals("India")) row.performClick();
        }
        idle();
        assertEquals("+91", ((TextView) activity.findViewById(R.id.tvCountryCode)).getText().toString());
    }

    /** A screen left started would go on hearing the bus in the tests after. */
    @After
    public void closeTheScreen() {
        screen.pause().stop().destroy();
    }

    @Test
    public void aUserSignsInWithTheOtpTheServerSentAndTheCatalogueOpens() throws Exception {
        enterNumber("9876543210");
        waitFor(() -> activity.findViewById(R.id.etOtp) != null);
        // The key is the country code followed by the number, matching what the screen sent.
        String otp = BackendServer.lastOtp("919876543210");

        // A wrong OTP is refused under the field; the one sent signs in.
        String wrong = otp.equals("000000") ? "111111" : "000000";
        TextInputLayout otpLayout = activity.findViewById(R.id.tlOtp);
        enterOtp(wrong);
        // The error is set only after the server's refusal arrives, hence the wait.
        waitFor(() -> otpLayout.getError() != null);
        assertEquals(activity.getString(R.string.error_invalid_otp), otpLayout.getError().toString());

        enterOtp(otp);
        // A successful sign-in starts the catalogue activity, which is peeked first and then
        // taken.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScrCatalogue.class.getName(), started.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSignedInUsersProfileIsThereWhenTheAppStartsAgain() throws Exception {
        enterNumber("9876543210");
        waitFor(() -> activity.findViewById(R.id.etOtp) != null);
        enterOtp(BackendServer.lastOtp("919876543210"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // A new process has met no users yet; the settings are still there.
        Field users = UserSession.class.getDeclaredField("users");
        users.setAccessible(true);
        ((Map<?, ?>) users.get(UserSession.getInstance())).clear();
        ActivityController<ScrSettings> profile = Robolectric.buildActivity(ScrSettings.class).setup();
        assertEquals("Asha Rao", ((TextView) profile.get().findViewById(R.id.etFullName)).getText().toString());
        // The number is shown without its country code.
        assertEquals("9876543210", ((TextView) profile.get().findViewById(R.id.etMobileNo)).getText().toString());
        profile.pause().stop().destroy();
    }

    @Test
    public void aNumberOffTheCountrysPatternShowsTheErrorAndSendsNothing() throws Exception {
        List<Integer> requests = new ArrayList<>();
        EventListener server = (event, data) -> {
            requests.add(event);
            return 3;
        };
        EventBus.getInstance().forEvent(3).register(server, 1);
        try {
            enterNumber("5123456789");
            // There is no event to wait for when nothing is sent. The pause and the looper drain
            // give any request time to reach channel 3 before the list is checked.
            Thread.sleep(300);
            idle();
            TextInputLayout layout = activity.findViewById(R.id.tlMobileNo);
            assertEquals(activity.getString(R.string.error_invalid_mobile_no), layout.getError().toString());
            assertTrue(requests.isEmpty());
        } finally {
            // Unregistered in finally so the listener leaves the shared bus even when an assertion
            // fails.
            EventBus.getInstance().forEvent(3).unregister(server);
        }
    }

    private void enterNumber(String number) {
        ((TextView) activity.findViewById(R.id.etMobileNo)).setText(number);
        activity.findViewById(R.id.btnNext).performClick();
    }

    private void enterOtp(String otp) {
        ((TextView) activity.findViewById(R.id.etOtp)).setText(otp);
        activity.findViewById(R.id.btnVerify).performClick();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running tasks that fall due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Waits.until(condition, Duration.ofMillis(100));
    }
}

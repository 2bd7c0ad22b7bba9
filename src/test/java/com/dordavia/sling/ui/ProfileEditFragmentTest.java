/*
 * Drives the profile editor inside ScrSettings through Robolectric while a real BackendServer and
 * S3Server run, and checks that edits reach the server's stored record for learner1 and that a
 * picked picture lands as a file under the S3 root. Before each test both servers start, the old
 * picture file is removed, and preferences, country and session profile are seeded as sign-in
 * leaves them; then the activity is built. The after-method stops both servers and tears the
 * activity down unless a test already destroyed it. Results are read from
 * BackendServer.user("learner1"), the latest toast or dialog, and the file system, with await
 * covering work that ends off the main thread.
 */
package com.dordavia.sling.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavia.backend.BackendServer;
import com.dordavia.betterplace.R;
import com.dordavia.s3.S3Server;
import com.dordavia.sling.Waits;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile screen as a signed-in user runs it, with the backend and S3 stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditFragmentTest {

    /**
     * Root directory handed to S3Server; it differs from the target/s3 root the live chat tests
     * use.
     */
    private static final File S3 = new File("target/s3-profile");
    /**
     * Where learner1's uploaded picture is expected: bucket folder betterplace-media, key
     * profile-pictures/learner1, under the S3 root.
     */
    private static final File PICTURE = new File(S3, "betterplace-media/profile-pictures/learner1");

    private ActivityController<ScrSettings> controller;
    private ScrSettings settings;

    @Before
    public void signInAndOpenTheProfile() throws Exception {
        BackendServer.start(BackendServer.DEFAULT_PORT);
        S3Server.start(S3Server.DEFAULT_PORT, S3);
        // Removing the file first means the picture test's wait can only pass on an upload made in
        // that test; delete simply returns false when there is no file.
        PICTURE.delete();
        OwnDatabase.open();
        // As the sign-in leaves it: the user name, the country and the profile the server answered.
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "learner1");
        // The country is stored as an index, so the index for "IN" is looked up before it is
        // selected.
        LoginController.getInstance().setSelectedCountryIndex(LoginController.getInstance().getCountryIndex("IN"));
        // The server's JSON for learner1 is mapped into UserProfile, so the fields the screen
        // fills on opening match the server record, e.g. the full name and the mobile number
        // asserted in the first test.
        UserSession.getInstance().getUser("learner1").setProfileData(JsonMapper.fromJson(
                BackendServer.user("learner1").toString(), UtterUser.UserProfile.class));
        controller = Robolectric.buildActivity(ScrSettings.class).setup();
        settings = controller.get();
        // Runs the main looper's pending tasks so the screen has filled its fields before any test
        // reads them.
        idle();
    }

    @After
    public void close() {
        BackendServer.stop();
        S3Server.stop();
        // The picture test destroys the activity itself to leave mid-upload, so the controller is
        // only torn down if the activity is still alive.
        if (!settings.isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void aNewNameIsSavedAndTheStandInHoldsIt() throws Exception {
        EditText name = settings.findViewById(R.id.etFullName);
        assertEquals("Asha Rao", name.getText().toString());
        assertEquals("9876543210", ((EditText) settings.findViewById(R.id.etMobileNo)).getText().toString());

        name.setText("Asha R Menon");
        settings.findViewById(R.id.btnUpdate).performClick();
        // The wait watches the session's user rather than the field, since the session changes
        // only once the update has gone through.
        await(() -> "Asha R Menon".equals(UserSession.getInstance().getUser().getFullName()));

        // The server record now holds the new name, proving the request reached BackendServer and
        // was not only applied on the device.
        assertEquals("Asha R Menon", BackendServer.user("learner1").get("userFullName").getAsString());
        assertEquals(settings.getString(R.string.msg_profile_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("Asha R Menon", ((EditText) settings.findViewById(R.id.etFullName)).getText().toString());
    }

    @Test
    public void aBlankNameDisablesUpdateAndAForbiddenCharacterShowsTheErrorAndSendsNothing() {
        EditText name = settings.findViewById(R.id.etFullName);
        // A name of spaces alone counts as blank, so the button is disabled before any click.
        name.setText("   ");
        assertFalse(settings.findViewById(R.id.btnUpdate).isEnabled());

        // '@' is not allowed in a full name; the click below goes ahead because the field is no
        // longer blank.
        name.setText("Asha@Rao");
        settings.findViewById(R.id.btnUpdate).performClick();
        idle();

        assertEquals(settings.getString(R.string.error_invalid_full_name_format),
                String.valueOf(((TextInputLayout) settings.findViewById(R.id.tlFullName)).getError()));
        // The progress dialog shows only when the profile is sent.
        assertNull(ShadowDialog.getLatestDialog());
        // The server still holds the seeded name, so nothing was sent.
        assertEquals("Asha Rao", BackendServer.user("learner1").get("userFullName").getAsString());
    }

    @Test
    public void aPicturePickedAndConfirmedEndsUpInTheS3StandIn() throws Exception {
        // Without the storage permission the rationale shows.
        settings.findViewById(R.id.ivProfile).performClick();
        assertEquals(settings.getString(R.string.dlg_permissions_storage_rationale_edit_profile),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Once storage permission is granted, the same click opens the picker instead of the
        // rationale.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.ivProfile).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof MediaPickerDialog);
        picker.findViewById(R.id.btnFromGallery).performClick();
        // The gallery intent is captured so a result can be delivered against it below.
        Intent gallery = shadowOf(settings).getNextStartedActivity();

        File picked = new File(settings.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a 600 by 600 PNG for the gallery to return; a blank bitmap is enough because
            // only the upload is checked.
            Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery result makes the screen start the preview, whose intent is used to build
        // that activity.
        Intent previewIntent = shadowOf(settings).getNextStartedActivity();
        ScrAddProfileImagePreview preview = Robolectric.buildActivity(ScrAddProfileImagePreview.class, previewIntent)
                .setup().get();
        preview.findViewById(R.id.btnDone).performClick();
        // The preview's result code and intent are passed back to the settings screen as its
        // activity result, which starts the upload.
        shadowOf(settings).receiveResult(previewIntent, shadowOf(preview).getResultCode(),
                shadowOf(preview).getResultIntent());
        // The user leaves the profile before the upload ends.
        controller.pause().stop().destroy();

        // The upload goes on after the screen is destroyed; the test waits for both the file in S3
        // and the server's flag.
        await(() -> PICTURE.isFile() && BackendServer.user("learner1").has("isProfilePicUploaded"));
        assertEquals(1, BackendServer.user("learner1").get("isProfilePicUploaded").getAsInt());
        // The confirming toast still shows although the screen that began the upload is gone.
        assertEquals(settings.getString(R.string.msg_profile_pic_updated), ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        // Runs every task already posted to the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run the replies of the stand-ins until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        Waits.until(done, Duration.ZERO);
    }
}

/*
 * Tests bot package and profile picture downloads against a local S3 server that serves a
 * temporary folder. The class rule creates the folder before startS3 serves it. Each test writes
 * objects under the bucket path with object or zip, then waits for the controller's asynchronous
 * work to show up in the database, the failure counts or the event bus. setUp reopens the database
 * and replaces the configuration controller, so the storage sync has set the bucket before any
 * test runs.
 */
package com.dordavia.sling.livechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.dordavia.s3.S3Server;
import com.dordavia.sling.Waits;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.BotPaths;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bot packages and profile pictures fetched from the S3 stand-in the storage configuration names. */
@RunWith(RobolectricTestRunner.class)
public class BotDownloadControllerTest {

    @ClassRule
    public static final TemporaryFolder s3 = new TemporaryFolder();

    @BeforeClass
    public static void startS3() throws Exception {
        // Serves the temporary folder's root, so any file written below it with object can be
        // fetched by key.
        S3Server.start(S3Server.DEFAULT_PORT, s3.getRoot());
    }

    @AfterClass
    public static void stopS3() {
        S3Server.stop();
    }

    @Before
    public void setUp() throws Exception {
        OwnDatabase.open();
        OwnConfig.open().syncStorageConfiguration();
        // The bucket name arrives with the asynchronous storage sync, and the paths built by
        // object assume exactly this bucket, so no test may start before it is set.
        waitFor(() -> "betterplace-media".equals(TransferManager.getInstance().getBucketName()));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        Waits.until(done, Duration.ZERO);
    }

    /** Puts an object into the bucket of the seed's default storage configuration. */
    private static File object(String key) {
        // A key maps to a path below the bucket directory: "bots/greetings.zip" becomes
        // <root>/betterplace-media/bots/greetings.zip.
        File file = new File(s3.getRoot(), "betterplace-media/" + key);
        // Keys such as profile-pictures/... need their folders before a write. The result is
        // ignored because the folder may already exist from an earlier call.
        file.getParentFile().mkdirs();
        return file;
    }

    private static void zip(String name, String... entries) throws Exception {
        // Each entry's content is its own path, except .json entries, which get an empty step
        // list. A test can then check an unpacked media file by its bytes, as the hello.mp3 check
        // does.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(object("bots/" + name + ".zip")))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.endsWith(".json") ? "{\"steps\":[]}".getBytes() : entry.getBytes());
            }
        }
    }

    private static String rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = MasterDatabase.getInstance().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // Only the first column is read, so the queries join several columns with || into
                // one string when they compare more than one value.
                rows.add(cursor.getString(0));
            }
        }
        // List.toString yields "[a, b]", or "[]" when nothing matched, which the assertions
        // compare as text.
        return rows.toString();
    }

    @Test
    public void packagesAreUnzippedAndRecordedAndAMissingOneIsGivenUpAfterThreeTries() throws Exception {
        zip("greetings", "scripts/greetings.json", "audio/hello.mp3", "images/wave.png");
        zip("numbers", "scripts/numbers.json", "videos/count.mp4");
        BotDownloadController controller = BotDownloadController.getInstance();
        // Built only as a lookup key into failureCounts, with the same name as the package that
        // has no object in the bucket.
        DownloadFile missing = new DownloadFile(-1, "missing", 0);

        // The missing package sits between two present ones, so the asserts also show that its
        // failures do not keep the next package from completing.
        controller.downloadAll(new ArrayList<>(Arrays.asList("greetings", "missing", "numbers")));
        // Both conditions must hold together: three recorded failures for the missing package and
        // completed rows for exactly the two present ones.
        waitFor(() -> Integer.valueOf(3).equals(controller.failureCounts.get(missing))
                && rows("SELECT packageName FROM downloaded_bot_package WHERE downloadState = 'COMPLETED'"
                + " ORDER BY packageName").equals("[greetings, numbers]"));
        // The pause, then draining the main looper, gives any further retry or late state write
        // time to land. The count of exactly 3 below therefore shows that retries stopped.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, (int) controller.failureCounts.get(missing));
        assertEquals("[greetings COMPLETED, missing ERROR, numbers COMPLETED]",
                rows("SELECT packageName || ' ' || downloadState FROM downloaded_bot_package ORDER BY packageName"));
        assertEquals("[greetings.json COMPLETED 0, numbers.json COMPLETED 0]", rows("SELECT scriptName || ' '"
                + " || downloadState || ' ' || reDownloadRequired FROM downloaded_bot_scripts ORDER BY scriptName"));
        String bots = BotPaths.getBotsDirectory();
        // Rows are ordered by file name (count, hello, wave). Every media file lands directly in
        // the bots directory, whatever folder it had inside the zip.
        assertEquals("[" + bots + "/count.mp4 2, " + bots + "/hello.mp3 0, " + bots + "/wave.png 1]",
                rows("SELECT mediaPath || ' ' || mediaType FROM downloaded_media ORDER BY fileName"));
        assertEquals("audio/hello.mp3", new String(Files.readAllBytes(new File(bots, "hello.mp3").toPath())));
        // The downloaded archive is gone once it has been unpacked.
        assertFalse(new File(bots, "greetings.zip").exists());
    }

    @Test
    public void aProfilePictureIsDownloadedIntoTheUsersFileAndAnnounced() throws Exception {
        byte[] picture = "a picture".getBytes(StandardCharsets.UTF_8);
        // The object key is lower case while the user name below is mixed case. The event data
        // asserted later is the same lower-case form.
        Files.write(object("profile-pictures/ann7").toPath(), picture);
        List<Object> announced = new ArrayList<>();
        EventListener screen = (event, data) -> {
            announced.add(event + ":" + data);
            return 3;
        };
        EventBus.getInstance().forEvent(8).register(screen, 1);
        UtterUser user = new UtterUser("Ann7");

        user.setProfileData(new UtterUser.UserProfile());
        waitFor(() -> !announced.isEmpty());
        // Unregistered at once, because the bus is shared with the tests that run after this one.
        EventBus.getInstance().forEvent(8).unregister(screen);

        // Exactly one announcement is expected once the wait ends.
        assertEquals("[103:ann7]", announced.toString());
        assertArrayEquals(picture, Files.readAllBytes(new File(user.getProfilePhotoPath()).toPath()));
    }

    @Test
    public void twoUsersWhoseProfilesArriveTogetherEachGetTheirOwnPicture() throws Exception {
        Files.write(object("profile-pictures/ann7").toPath(), "ann's picture".getBytes(StandardCharsets.UTF_8));
        Files.write(object("profile-pictures/ben8").toPath(), "ben's picture".getBytes(StandardCharsets.UTF_8));
        UtterUser ann = new UtterUser("Ann7");
        UtterUser ben = new UtterUser("Ben8");

        ann.setProfileData(new UtterUser.UserProfile());
        ben.setProfileData(new UtterUser.UserProfile());
        // Both profiles are set before either fetch finishes. Comparing each file with its own
        // content shows that concurrent downloads do not swap their targets.
        waitFor(() -> ann.isProfileFetched() && ben.isProfileFetched());

        assertEquals("ann's picture", new String(Files.readAllBytes(new File(ann.getProfilePhotoPath()).toPath())));
        assertEquals("ben's picture", new String(Files.readAllBytes(new File(ben.getProfilePhotoPath()).toPath())));
    }
}

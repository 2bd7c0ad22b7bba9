/*
 * Drives AppConfigurationController and BetterPlaceEventsController against in-process realtime
 * databases. Each database write or read is settled by running the main looper. The first test
 * writes values under the config database's production node and checks that the API base URL and
 * the storage bucket follow them, including the bucket chosen for a group id. The second test
 * sends bot events while signed out, then signs in through an OTP against the local backend. It
 * checks that only the events sent after that are written, with the start, completion and score
 * entries tied to one key.
 */
package com.dordavia.sling.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordavia.backend.BackendServer;
import com.dordavia.sling.Waits;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The remote configuration as the app syncs it at launch, and the bot events it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationControllerTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The value from a single read is caught in a one-element array that the listener can write
     * into. It stays null when the reference holds nothing.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> read(DatabaseReference ref) {
        Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener runs on the main looper, so it has to be idled before the value is
        // returned.
        idle();
        return (Map<String, Map<String, Object>>) value[0];
    }

    @Test
    public void valuesWrittenToTheConfigDatabaseReachTheApp() throws Exception {
        DatabaseReference production = FirebaseDatabase.getInstance("https://app-config.firebaseio.example/")
                .getReference().child("7/production");
        // What UtterApp starts at launch.
        AppConfigurationController config = OwnConfig.open();
        // Both syncs start listening on the config database, and later writes under production
        // reach the app.
        config.syncBaseUrl();
        config.syncStorageConfiguration();
        idle();

        production.child("baseUrl").setValue("http://127.0.0.1:9000/api/");
        idle();
        // The endpoint's URL is the base URL just written followed by its path.
        assertEquals("http://127.0.0.1:9000/api/device/getcatalogues", ApiEndpoints.Endpoint.POST_GET_CATALOGUES.getUrl());
        production.child("baseUrl").setValue("http://localhost:8089/");
        idle();

        // Group 26 has its own storage; group 5 has none and gets the default one.
        PreferenceStore.getInstance().putInt("GROUP_ID", 26);
        // Syncing again after changing GROUP_ID makes the bucket be chosen again for the new
        // group.
        config.syncStorageConfiguration();
        idle();
        assertEquals("betterplace-media-group-26", TransferManager.getInstance().getBucketName());
        PreferenceStore.getInstance().putInt("GROUP_ID", 5);
        config.syncStorageConfiguration();
        idle();
        // The group id is removed before the check, so it doesn't carry over into later tests.
        PreferenceStore.getInstance().remove("GROUP_ID");
        assertEquals("betterplace-media", TransferManager.getInstance().getBucketName());
    }

    @Test
    public void theBotsOfAUserSignedInWriteTheirEventsAndTheScoreUnderOneKey() throws Exception {
        DatabaseReference events = FirebaseDatabase.getInstance("https://bot-events.firebaseio.example/").getReference();
        // Clearing the events database means a later read sees only this test's writes.
        events.removeValue();
        OwnConfig.open().syncEventsDbConfiguration();
        idle();
        LoginController.getInstance().signOut();
        BetterPlaceEventsController controller = BetterPlaceEventsController.getInstance();
        Trend trend = JsonMapper.fromJson("{\"trendId\":7}", Trend.class);
        HashMap<String, Object> score = new HashMap<>(Collections.singletonMap("score", 80));

        // Sent while signed out; the null read further down shows it wrote nothing.
        controller.sendBotEvent(1, score, trend);
        BackendServer.start(BackendServer.DEFAULT_PORT);
        try {
            LoginController.getInstance().sendVerificationCode(null, "919876543210");
            // Duration.ZERO runs the main looper without moving its clock, while the backend
            // answers on its own thread.
            Waits.until(() -> BackendServer.lastOtp("919876543210") != null, Duration.ZERO);
            LoginController.getInstance().verifyOtp("919876543210", BackendServer.lastOtp("919876543210"));
            Waits.until(() -> "learner1".equals(UserSession.getInstance().getUserName()), Duration.ZERO);
        } finally {
            BackendServer.stop();
        }
        // A walkthrough bot's event, which is not written either, even with a user signed in.
        controller.sendBotEvent(1, score, JsonMapper.fromJson("{\"trendId\":8,\"isWalkthroughBot\":true}", Trend.class));
        assertNull(read(events));

        controller.sendBotEvent(0, null, trend);
        controller.sendBotEvent(1, score, trend);
        LoginController.getInstance().signOut();
        Map<String, Map<String, Object>> written = read(events);
        // Each event type keeps its entries under generated keys, so the first and only entry is
        // taken.
        Map<?, ?> started = (Map<?, ?>) written.get("botStarted").values().iterator().next();
        // The start entry carries the user, the id the backend gave, the trend id 7, and the key
        // the user name and trend id form.
        assertEquals("learner1 bp-1001 7 learner1_7", started.get("uid") + " " + started.get("bpId") + " "
                + started.get("tpId") + " " + started.get("fKey"));
        String key = written.get("botCompleted").keySet().iterator().next();
        // The score is filed under the same key as the completion entry.
        assertEquals("{" + key + "={score=80}}", written.get("score").toString());
        assertEquals(started.get("bpId"), ((Map<?, ?>) written.get("botCompleted").get(key)).get("bpId"));
    }
}

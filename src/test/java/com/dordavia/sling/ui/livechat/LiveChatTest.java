/*
 * Exercises the expert live chat over a BackendServer, an S3Server rooted at target/s3, and the
 * Firebase Realtime Database and Firestore of the live chat app. signIn reopens the local
 * database, empties FirebaseApp's registry, waits for the live chat config and for Firebase
 * authorisation; tests then open a conversation with openChat the way the catalogue menu does. The
 * expert's side is played by writing straight to the messages and learner nodes of the realtime
 * database and to the privateChats document in Firestore, and the screen is read back through
 * shown, which joins the text of every visible TextView. Tests that sign in use distinct learner
 * numbers, so chat state one writes is not read by another. MediaPlayer instances are collected
 * through ShadowMediaPlayer's create listener to check how playback fails and whether players are
 * released.
 */
package com.dordavia.sling.ui.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.dordavia.backend.BackendServer;
import com.dordavia.betterplace.R;
import com.dordavia.s3.S3Server;
import com.dordavia.sling.Waits;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.livechat.CatalogueSettings;
import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.livechat.OwnConfig;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.chat.ChatMessageManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The expert chat as the catalogue's menu opens it, over the backend and Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    /**
     * The opening message each new chat shows; it ends with the title openChat passes, and waiting
     * for it tells a test the conversation is set up.
     */
    private static final String PREFILL = "Hi, I would like to talk to an expert about Talk to an expert.";

    @BeforeClass
    public static void startStandIns() throws Exception {
        BackendServer.start(BackendServer.DEFAULT_PORT);
        // Sent photos are expected under this root, in its betterplace-media folder.
        S3Server.start(S3Server.DEFAULT_PORT, new File("target/s3"));
    }

    @AfterClass
    public static void stopStandIns() {
        BackendServer.stop();
        S3Server.stop();
    }

    /** Signs the learner in and starts the chat, as the catalogue sync does when chat is enabled. */
    private static void signIn(String learner) throws Exception {
        OwnDatabase.open();
        // Test classes share one sandbox: an app an earlier test made is not signed in again, though its
        // sign-in may have gone with that test's settings; the config it came from may never have come.
        Field apps = FirebaseApp.class.getDeclaredField("apps");
        // apps is a private static field of FirebaseApp, hence the reflection; clearing the map
        // lets the apps be created again for this test.
        apps.setAccessible(true);
        ((Map<?, ?>) apps.get(null)).clear();
        AppConfigurationController config = OwnConfig.open();
        // Waits until the app configuration holds the live chat server settings before anything
        // uses them.
        waitFor(() -> config.getLiveChatServerConfigurations() != null);
        Application app = RuntimeEnvironment.getApplication();
        // Storage permission is granted up front, so media files can be written and read without
        // the rationale.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", learner);
        // Chat is enabled as the catalogue sync would leave it; canStartChat depends on this flag.
        CatalogueSettings.getInstance().setChatEnabled(true);
        // Two LiveChatController classes are in use: the one in the remote package is started
        // here, while the livechat one, imported above, is queried.
        com.dordavia.sling.remote.LiveChatController.getInstance().start();
        waitFor(() -> LiveChatController.getInstance().isFirebaseAuthorised());
    }

    @Test
    public void aChatIsCreatedCarriesBothSidesUntilTheExpertClosesItAndTheNextIsRefused() throws Exception {
        signIn("9876500001");
        ActivityController<ScrLiveChatConversation> controller = openChat();
        ScrLiveChatConversation screen = controller.get();
        waitFor(() -> shown(screen).contains(PREFILL));
        // The chat's id keys its messages node in the realtime database and its document in
        // privateChats.
        String chatId = LiveChatController.getInstance().getCurrentChat().getId();

        EditText input = screen.findViewById(R.id.etChatMessage);
        input.setText("How do I say sorry politely?");
        screen.findViewById(R.id.ivSend).performClick();
        waitFor(() -> shown(screen).contains("How do I say sorry politely?"));

        // The expert's side writes a reply, types, then closes the chat.
        DatabaseReference live = FirebaseDatabase.getInstance("https://live-chat.firebaseio.example/").getReference();
        Map<String, Object> reply = new HashMap<>();
        reply.put("fromUser", "expert-1");
        reply.put("type", 1);
        reply.put("text", "Say: I am so sorry.");
        reply.put("creationTS", System.currentTimeMillis());
        // A type 1 message carries text; push gives it a fresh key under the chat's messages node.
        live.child("messages").child(chatId).push().setValue(reply);
        waitFor(() -> shown(screen).contains("Say: I am so sorry."));

        DocumentReference chat = FirebaseFirestore.getInstance(liveApp()).collection("privateChats").document(chatId);
        // Marking expert-1 true in typingTutors makes the screen show the typing line.
        chat.update("typingTutors", Collections.singletonMap("expert-1", true));
        waitFor(() -> shown(screen).contains("typing…"));
        chat.update("status", 2);
        // Status 2 on the chat document and removing the learner's activePrivateChat together lead
        // to the closed message.
        live.child("learner").child("9876500001").child("activePrivateChat").removeValue();
        waitFor(() -> shown(screen).contains("This chat is closed. Start a new chat from the catalogue."));
        controller.pause().stop().destroy();

        // The learner has had the free chat. The app, holding a subscription, asks as premium; the
        // server, whose data gives the learner no plan, refuses the next with a message.
        NotificationHelper.post(3, PlanManager.REQUEST_GET_PLAN, new ApiResponse(0, 200, "{\"subscriptions\":[{\"planId\":1,"
                + "\"userPlanSubscriptionStatus\":1,\"subscriptionExipryTs\":" + Long.MAX_VALUE + "}]}", PlanManager.REQUEST_GET_PLAN));
        // Runs the posted plan event so the subscription, which never expires, is stored before
        // isPremium is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlanManager.getInstance().isPremium());
        ActivityController<ScrLiveChatConversation> again = openChat();
        // The refused chat shows both the request to buy a plan and the closed notice.
        waitFor(() -> shown(again.get()).contains("Buy a plan to talk to them again."));
        assertTrue(shown(again.get()).contains("This chat has been closed."));
        again.pause().stop().destroy();
    }

    /** A sent photo is uploaded under the key its message keeps, so it can be fetched again. */
    @Test
    public void aSentPhotoComesBackFromStorageWhenItsFileIsGone() throws Exception {
        signIn("9876500002");
        TransferManager.getInstance();
        // The photo is sent only once TransferManager knows its bucket URL.
        waitFor(() -> TransferManager.getInstance().getBucketUrl() != null);
        ActivityController<ScrLiveChatConversation> controller = openChat();
        waitFor(() -> shown(controller.get()).contains(PREFILL));

        File photo = new File(FileUtils.getMediaFilePath(FileUtils.MediaDirection.SENT, FileUtils.MediaType.IMAGE));
        // The file's content does not matter; three bytes make it exist.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        ChatMessageManager.getInstance().sendMediaMessage(photo.getPath(), -1L, "My desk", 3, true);
        waitFor(() -> shown(controller.get()).contains("My desk")
                && new File("target/s3/betterplace-media/" + photo.getName()).exists());
        // The finished upload's record is dropped 2 s later; then a redraw fetches a missing file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The delete must succeed, so the file appearing again below can only come from a
        // download.
        assertTrue(photo.delete());
        NotificationHelper.post(8, 26, null);
        waitFor(photo::exists);
        controller.pause().stop().destroy();
    }

    @Test
    public void backFromAPicturesPreviewTheListIsAtThePicture() throws Exception {
        signIn("9876500003");
        ActivityController<ScrLiveChatConversation> controller = openChat();
        waitFor(() -> shown(controller.get()).contains(PREFILL));
        DatabaseReference messages = FirebaseDatabase.getInstance("https://live-chat.firebaseio.example/").getReference()
                .child("messages").child(LiveChatController.getInstance().getCurrentChat().getId());
        File photo = new File(FileUtils.getMediaFilePath(FileUtils.MediaDirection.SENT, FileUtils.MediaType.IMAGE));
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // Twenty replies before the picture, twenty after it.
        for (int i = 0; i < 40; i++) {
            // The picture is sent between the two batches of replies, when i is 20.
            if (i == 20) ChatMessageManager.getInstance().sendMediaMessage(photo.getPath(), -1L, "My desk", 3, true);
            // The first twenty replies get timestamps 0 to 19, older than the picture; the rest
            // sit over a minute ahead, e.g. i = 25 gives now + 60025 ms, so they come after it.
            long creationTS = i < 20 ? i : System.currentTimeMillis() + 60000 + i;
            messages.push().setValue(Map.of("fromUser", "expert-1", "type", 1, "text", "Reply " + i, "creationTS", creationTS));
        }
        RecyclerView list = controller.get().findViewById(R.id.rvFBChatConversation);
        // Forty replies and the picture make 41 of the 42 items the adapter must hold.
        waitFor(() -> list.getAdapter().getItemCount() == 42);
        int picture = 0;
        while (list.getAdapter().getItemViewType(picture) != 3) picture++;
        // The row must be scrolled into view before its view holder can be fetched and clicked.
        list.scrollToPosition(picture);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(picture).itemView.findViewById(R.id.ivImage).performClick();

        // Leaving for the preview and coming back runs the activity through stop and restart.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // The picture's position must lie between the first and last visible items.
        assertTrue(layout.findFirstVisibleItemPosition() <= picture && picture <= layout.findLastVisibleItemPosition());
        controller.pause().stop().destroy();
    }

    @Test
    public void theLearnerInfoKeepsTheVersionCodeItIsGiven() throws Exception {
        signIn("9876500006");
        // 42 is the version code under test; the other arguments only fill the learner's record.
        com.dordavia.sling.remote.LiveChatController.getInstance().updateLearnerInfo("9876500006", "Asha Rao", 42, "device-1");
        Object[] version = new Object[1];
        FirebaseDatabase.getInstance("https://live-chat.firebaseio.example/").getReference().child("learner")
                .child("9876500006").child("appVerCode").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The raw value is kept; the realtime database hands whole numbers back as
                        // Long, hence the Number cast below.
                        version[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        waitFor(() -> version[0] != null);
        assertEquals(42L, ((Number) version[0]).longValue());
    }

    @Test
    public void aChatCanStartOnlyWhenTheUserIsOfferedIt() {
        // With the controller inactive, only the chat-enabled flag decides.
        LiveChatController.getInstance().setActive(false);
        CatalogueSettings.getInstance().setChatEnabled(true);
        assertTrue(LiveChatController.getInstance().canStartChat());
        CatalogueSettings.getInstance().setChatEnabled(false);
        assertFalse(LiveChatController.getInstance().canStartChat());
    }

    /** Voice messages: a note cut short by a pause, a reply and a note that the player can't read. */
    @Test
    public void voiceMessagesThatWontPlayOrAreCutShortLeaveTheChatUsable() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so tests can later find the ones the
        // chat made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        signIn("9876500004");
        // Recording needs the audio permission, granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ScrLiveChatConversation> controller = openChat();
        ScrLiveChatConversation screen = controller.get();
        waitFor(() -> shown(screen).contains(PREFILL));
        // The expert's voice reply: its file is here, but no player here can read it.
        Files.write(Paths.get(FileUtils.getMediaFilePath(FileUtils.MediaDirection.RECEIVED, FileUtils.MediaType.AUDIO, "reply.m4a")), new byte[] {1, 2, 3});
        // A type 2 message is a voice note, naming its file in mediaPath and its length of 5000 ms
        // in duration.
        FirebaseDatabase.getInstance("https://live-chat.firebaseio.example/").getReference().child("messages")
                .child(LiveChatController.getInstance().getCurrentChat().getId()).push()
                .setValue(Map.of("fromUser", "expert-1", "type", 2, "mediaPath", "reply.m4a", "duration", 5000, "creationTS", System.currentTimeMillis()));
        // The play button being shown means the voice reply's bubble has been drawn.
        waitFor(() -> screen.findViewById(R.id.ivPlayPause) != null && screen.findViewById(R.id.ivPlayPause).isShown());

        // A note being recorded as the screen pauses is dropped, and the reply can be played and sought again.
        record(screen);
        // Pausing with a recording under way drops that note.
        controller.pause().resume();
        screen.findViewById(R.id.ivPlayPause).performClick();
        // The toast must not say playback is blocked by recording, showing the recording really
        // stopped.
        assertNotEquals(screen.getString(R.string.msg_cannot_play_while_recording), ShadowToast.getTextOfLatestToast());
        // A tap in the middle of the seek bar seeks the reply.
        tap(screen.findViewById(R.id.sbAudioProgress));

        // A recorded note nothing can read; then it plays, fails while playing, and can be deleted.
        record(screen);
        screen.findViewById(R.id.ivRecStopContainer).performClick();
        // This first play has no media info for the new note, so the player cannot read it.
        screen.findViewById(R.id.ivRecPlay).performClick();
        // From here players report a 5000 ms duration and no preparation delay, so the next play
        // starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        screen.findViewById(R.id.ivRecPlay).performClick();
        // The last player whose completion listener is the screen is the newest one, playing the
        // note.
        MediaPlayer note = players.stream().filter(p -> shadowOf(p).getOnCompletionListener() == screen).reduce((a, b) -> b).get();
        shadowOf(note).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Two seconds of the main looper let the screen handle the error before the delete button
        // is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.ivRecDelete).performClick();
        // Deleting asks first, so a dialog is showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }

    /** Leaving the chat lets go of its audio players, also just before or as a refusal shows. */
    @Test
    public void leavingTheChatEvenAsARefusalShowsReleasesItsPlayers() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        signIn("9876500005");
        ActivityController<ScrLiveChatConversation> controller = openChat();
        waitFor(() -> shown(controller.get()).contains(PREFILL));
        // This first chat uses up the learner's free chat.
        controller.pause().stop().destroy();
        // The expert ends the free chat, so the next are refused; the learner leaves one just
        // before its refusal shows, and the next as it shows.
        FirebaseDatabase.getInstance("https://live-chat.firebaseio.example/").getReference()
                .child("learner").child("9876500005").child("activePrivateChat").removeValue();
        ActivityController<ScrLiveChatConversation> refused = openChat();
        // The refusal fragment has been placed in the container; the learner leaves at once.
        waitFor(() -> refused.get().getSupportFragmentManager().findFragmentById(R.id.flContainer) != null);
        refused.pause().stop().destroy();
        ActivityController<ScrLiveChatConversation> again = openChat();
        // The dummy bubbles show with the refusal, and the learner leaves as they appear.
        waitFor(() -> again.get().findViewById(R.id.llMsgDummyBubbles) != null && again.get().findViewById(R.id.llMsgDummyBubbles).isShown());
        again.pause().stop().destroy();
        // Two seconds of the main looper let any delayed release run before the players are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Only the chat fragment's players are checked, picked by their completion listener; each
        // must be in the END state, which a released player reaches.
        assertTrue(players.stream().filter(p -> shadowOf(p).getOnCompletionListener() instanceof FrgLiveChatConversation)
                .allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
    }

    private static FirebaseApp liveApp() {
        // Looks up the live chat app by its name among the registered Firebase apps.
        for (FirebaseApp app : FirebaseApp.getApps(null)) {
            if (app.getName().equals("betterplace-live-chat")) return app;
        }
        // Fails the test when no app by that name is registered.
        throw new AssertionError("no live chat app");
    }

    private ActivityController<ScrLiveChatConversation> openChat() {
        Application app = RuntimeEnvironment.getApplication();
        // The chat title comes from the expert chat menu string and the source is "Catalogue
        // menu"; the call only starts an activity.
        LiveChatController.getInstance().openConversation(app, app.getString(R.string.menu_expert_chat), "", "Catalogue menu");
        // The started intent is captured so the conversation activity can be built from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ScrLiveChatConversation.class, intent).setup();
    }

    /** Holds the mic past its reveal, so a note is being recorded. */
    private static void record(ScrLiveChatConversation screen) {
        View mic = screen.findViewById(R.id.ivMic);
        // Down at time 0, then half a second of looper time, then up at 500 ms, so the hold
        // outlasts the mic's reveal.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void tap(View view) {
        // The centre of the view, so the tap lands in the middle of the seek bar.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String shown(ScrLiveChatConversation screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not shown is skipped with all its children.
        if (!view.isShown()) return;
        // EditText is a TextView, so typed input is included too; a newline ends each text so
        // contains can match across views.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class goes through Waits.until with 100 ms.
        Waits.until(condition, Duration.ofMillis(100));
    }
}

package com.dordavia.sling.ui.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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
import com.dordavia.sling.b.ApiResponse;
import com.dordavia.sling.b.TransferManager;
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
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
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

/** The expert chat as the catalogue's menu opens it, over the backend and Firebase stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    private static final String PREFILL = "Hi, I would like to talk to an expert about Talk to an expert.";

    @BeforeClass
    public static void startStandIns() throws Exception {
        BackendServer.start(BackendServer.DEFAULT_PORT);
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
        apps.setAccessible(true);
        ((Map<?, ?>) apps.get(null)).clear();
        AppConfigurationController config = OwnConfig.open();
        waitFor(() -> config.getLiveChatServerConfigurations() != null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", learner);
        CatalogueSettings.getInstance().setChatEnabled(true);
        com.dordavia.sling.b.LiveChatController.getInstance().start();
        waitFor(() -> LiveChatController.getInstance().isFirebaseAuthorised());
    }

    @Test
    public void aChatIsCreatedCarriesBothSidesUntilTheExpertClosesItAndTheNextIsRefused() throws Exception {
        signIn("9876500001");
        ActivityController<ScrLiveChatConversation> controller = openChat();
        ScrLiveChatConversation screen = controller.get();
        waitFor(() -> shown(screen).contains(PREFILL));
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
        live.child("messages").child(chatId).push().setValue(reply);
        waitFor(() -> shown(screen).contains("Say: I am so sorry."));

        DocumentReference chat = FirebaseFirestore.getInstance(liveApp()).collection("privateChats").document(chatId);
        chat.update("typingTutors", Collections.singletonMap("expert-1", true));
        waitFor(() -> shown(screen).contains("typing…"));
        chat.update("status", 2);
        live.child("learner").child("9876500001").child("activePrivateChat").removeValue();
        waitFor(() -> shown(screen).contains("This chat is closed. Start a new chat from the catalogue."));
        controller.pause().stop().destroy();

        // The learner has had the free chat. The app, holding a subscription, asks as premium; the
        // server, whose data gives the learner no plan, refuses the next with a message.
        NotificationHelper.post(3, PlanManager.REQUEST_GET_PLAN, new ApiResponse(0, 200, "{\"subscriptions\":[{\"planId\":1,"
                + "\"userPlanSubscriptionStatus\":1,\"subscriptionExipryTs\":" + Long.MAX_VALUE + "}]}", PlanManager.REQUEST_GET_PLAN));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PlanManager.getInstance().isPremium());
        ActivityController<ScrLiveChatConversation> again = openChat();
        waitFor(() -> shown(again.get()).contains("Buy a plan to talk to them again."));
        assertTrue(shown(again.get()).contains("This chat has been closed."));
        again.pause().stop().destroy();
    }

    /** A sent photo is uploaded under the key its message keeps, so it can be fetched again. */
    @Test
    public void aSentPhotoComesBackFromStorageWhenItsFileIsGone() throws Exception {
        signIn("9876500002");
        TransferManager.getInstance();
        waitFor(() -> TransferManager.getInstance().getBucketUrl() != null);
        ActivityController<ScrLiveChatConversation> controller = openChat();
        waitFor(() -> shown(controller.get()).contains(PREFILL));

        File photo = new File(FileUtils.getMediaFilePath(FileUtils.MediaDirection.SENT, FileUtils.MediaType.IMAGE));
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        ChatMessageManager.getInstance().sendMediaMessage(photo.getPath(), -1L, "My desk", 3, true);
        waitFor(() -> shown(controller.get()).contains("My desk")
                && new File("target/s3/betterplace-media/" + photo.getName()).exists());
        // The finished upload's record is dropped 2 s later; then a redraw fetches a missing file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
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
            if (i == 20) ChatMessageManager.getInstance().sendMediaMessage(photo.getPath(), -1L, "My desk", 3, true);
            long creationTS = i < 20 ? i : System.currentTimeMillis() + 60000 + i;
            messages.push().setValue(Map.of("fromUser", "expert-1", "type", 1, "text", "Reply " + i, "creationTS", creationTS));
        }
        RecyclerView list = controller.get().findViewById(R.id.rvFBChatConversation);
        waitFor(() -> list.getAdapter().getItemCount() == 42);
        int picture = 0;
        while (list.getAdapter().getItemViewType(picture) != 3) picture++;
        list.scrollToPosition(picture);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(picture).itemView.findViewById(R.id.ivImage).performClick();

        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= picture && picture <= layout.findLastVisibleItemPosition());
        controller.pause().stop().destroy();
    }

    @Test
    public void theLearnerInfoKeepsTheVersionCodeItIsGiven() throws Exception {
        signIn("9876500006");
        com.dordavia.sling.b.LiveChatController.getInstance().updateLearnerInfo("9876500006", "Asha Rao", 42, "device-1");
        Object[] version = new Object[1];
        FirebaseDatabase.getInstance("https://live-chat.firebaseio.example/").getReference().child("learner")
                .child("9876500006").child("appVerCode").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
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
        LiveChatController.getInstance().setActive(false);
        CatalogueSettings.getInstance().setChatEnabled(true);
        assertTrue(LiveChatController.getInstance().canStartChat());
        CatalogueSettings.getInstance().setChatEnabled(false);
        assertFalse(LiveChatController.getInstance().canStartChat());
    }

    private static FirebaseApp liveApp() {
        for (FirebaseApp app : FirebaseApp.getApps(null)) {
            if (app.getName().equals("betterplace-live-chat")) return app;
        }
        throw new AssertionError("no live chat app");
    }

    private ActivityController<ScrLiveChatConversation> openChat() {
        Application app = RuntimeEnvironment.getApplication();
        LiveChatController.getInstance().openConversation(app, app.getString(R.string.menu_expert_chat), "", "Catalogue menu");
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(ScrLiveChatConversation.class, intent).setup();
    }

    private static String shown(ScrLiveChatConversation screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Waits.until(condition, Duration.ofMillis(100));
    }
}

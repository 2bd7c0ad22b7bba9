/*
 * Keeps the app's link to two Firebase projects, a live one and an archive one, built from
 * server-supplied configuration, and uses them for one-to-one chat. start creates both apps, signs
 * each in anonymously and, after a delay, watches the learner's activePrivateChat pointer in the
 * Realtime Database; chat documents sit in the privateChats Firestore collection and messages
 * under messages/<chatId>. Results reach the UI as NotificationHelper posts and through the
 * livechat package's LiveChatController singleton, which holds the active flag and current chat.
 * Several methods first check liveDatabase and, when it is null, only request a configuration sync
 * and return.
 */
package com.dordavia.sling.remote;

import android.os.Handler;
import android.util.Log;

import com.shared.core.events.EventBus;
import com.shared.core.logging.Logger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.NotificationHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveChatController implements com.shared.core.events.EventListener {

    private static String TAG = "LiveChatCommunicationController";
    /**
     * Root references of the two Realtime Databases; null until start finds configuration for that
     * project and creates its app.
     */
    private DatabaseReference liveDatabase;
    private DatabaseReference archiveDatabase;

    /**
     * Firestore handles of the same two apps; openChat chooses between them, and every other chat
     * call uses the live one.
     */
    private FirebaseFirestore liveFirestore;
    private FirebaseFirestore archiveFirestore;

    /**
     * Kept so that the chat document listener and the activePrivateChat listener can be removed
     * later.
     */
    private ListenerRegistration chatListener;
    private ValueEventListener activeChatListener;

    /**
     * Created eagerly when the class loads, which also registers it on the EventBus through the
     * constructor.
     */
    private static final LiveChatController instance = new LiveChatController();

    public static LiveChatController getInstance() {
        return instance;
    }

    private LiveChatController() {
        registerNotifier();
    }

    /**
     * Handler() binds to the calling thread's Looper, so start must run on a thread that has one;
     * the delayed observeActivePrivateChat does nothing if by then there is no user id or no live
     * database.
     */
    public void start() {
        initLiveDatabase();

        initArchiveDatabase();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                observeActivePrivateChat();
            }
        }, 2000);
    }

    /**
     * Returns null, leaving the caller's fields unchanged, when configuration is missing, the
     * requested project has none, or an app named after its project id is already registered, as
     * on a second call to start; if live and archive share a project id, only the live call
     * creates an app.
     */
    public static FirebaseApp createFirebaseApp(boolean isLive) {
        FirebaseApp mApp = null;
        LiveChatServerConfigurations configurations = AppConfigurationController.getInstance().getLiveChatServerConfigurations();

        if (configurations != null) {
            LiveChatServerConfiguration config = null;

            if (isLive) {
                config = configurations.getLive();
            } else {
                config = configurations.getArchive();
            }

            if (config != null) {
                List<FirebaseApp> apps = FirebaseApp.getApps(UtterApp.context);

                boolean isFound = false;

                // An app already registered for this project is not created again
                for (FirebaseApp app : apps) {
                    if (app.getName().equals(config.getProjectId())) {
                        isFound = true;
                        break;
                    }
                }

                if (!isFound) {
                    FirebaseOptions options = new FirebaseOptions.Builder()
                            .setApiKey(config.getApiKey())
                            .setApplicationId(config.getAppId())
                            .setDatabaseUrl(config.getDbUrl())
                            .setProjectId(config.getProjectId()).build();
                    // The project id doubles as the app name, which is what the loop above
                    // compares against.
                    mApp = FirebaseApp.initializeApp(UtterApp.context, options, options.getProjectId());

                    FirebaseDatabase mFbDB = FirebaseDatabase.getInstance(mApp);
                    // Firebase allows persistence to be switched on only before a database
                    // instance is first used, which holds here because the app was just created.
                    mFbDB.setPersistenceEnabled(true);
                }
            }
        }

        return mApp;
    }

    private void registerNotifier() {
        EventBus.getInstance().forEvent(18).register(this, 1000);
    }


    private void initLiveDatabase() {
        FirebaseApp mLiveApp = createFirebaseApp(true);

        if (mLiveApp != null) {
            liveDatabase = FirebaseDatabase.getInstance(mLiveApp).getReference();
            liveFirestore = FirebaseFirestore.getInstance(mLiveApp);
            authenticate(mLiveApp);
        }
    }

    private void initArchiveDatabase() {
        FirebaseApp mArchiveApp = createFirebaseApp(false);

        if (mArchiveApp != null) {
            archiveDatabase = FirebaseDatabase.getInstance(mArchiveApp).getReference();
            archiveFirestore = FirebaseFirestore.getInstance(mArchiveApp);
            authenticate(mArchiveApp);
        }
    }

    /**
     * Both apps write their outcome to the same preference key, so it reflects whichever sign-in
     * finished last.
     */
    private void authenticate(FirebaseApp app) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance(app);

        mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(final Task<AuthResult> task) {
                PreferenceStore.getInstance().putBoolean("IS_FIREBASE_AUTHORISED", task.isSuccessful());
            }
        });

    }

    /**
     * With no live database the update is dropped after requesting a sync, so the caller has to
     * repeat it; updateChildren touches only these three fields and keeps other learner data.
     */
    public void updateLearnerInfo(String learnerId, String name, int installedVersionCode, String deviceId) {
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().syncLiveChatServerConfiguration();

            return;
        }
        Logger.log(Log.DEBUG, TAG, "Updated learner info");
        Map<String, Object> learnerMap = new HashMap<>();
        learnerMap.put("fullName", name);
        learnerMap.put("appVerCode", installedVersionCode);
        learnerMap.put("fcmId", deviceId);

        liveDatabase.child("learner").child(learnerId).updateChildren(learnerMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Logger.log(Log.DEBUG, TAG, "Updated learner info : " + task.isSuccessful());
                PreferenceStore.getInstance().putBoolean("IS_FIREBASE_CHAT_REGISTERED", task.isSuccessful());
            }
        });
    }

    /**
     * Only requests a configuration sync when the live database is missing; otherwise it does
     * nothing.
     */
    public void checkConnection(String id, boolean isLive, final int eventId) {
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().syncLiveChatServerConfiguration();
        }
    }

    /**
     * Only a chat with status 1 gets typing updates; the merge write nests the flag as
     * typingLearners.<userId>, so other users' entries in that map are kept.
     */
    public void setTypingStatus(LiveChat chat, String userId, boolean isTyping) {
        if (chat != null && chat.getStatus() == 1) {
            HashMap<String, Object> map = new HashMap<>();
            map.put(userId, isTyping);

            HashMap<String, Object> typing = new HashMap<>();
            typing.put("typingLearners", map);

            liveFirestore.collection("privateChats").document(chat.getId()).set(typing, SetOptions.merge());
        }
    }

    /**
     * The null check on activeChatListener means the listener is registered at most once; it then
     * fires for the current value and each later change.
     */
    public void observeActivePrivateChat() {
        final String learnerId = UserSession.getInstance().getUserId();

        if (StringUtils.isEmpty(learnerId)) {
            return;
        }

        if (liveDatabase == null) {
            return;
        }

        if (activeChatListener == null) {
            activeChatListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    boolean isActive = false;

                    if (dataSnapshot != null && dataSnapshot.exists()) {
                        isActive = true;

                    }
                    // Any present pointer value counts as active; only a missing node counts as
                    // inactive.
                    com.dordavia.sling.livechat.LiveChatController.getInstance().setActive(isActive);

                    if (!isActive) {
                        // A set "ntu" flag asks for the plan to be refreshed once, then is cleared
                        liveDatabase.child("learner").child(learnerId).child("ntu").addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The node must hold a boolean; a true value triggers one plan
                                    // refresh, and removing it keeps later inactive updates from
                                    // refreshing again.
                                    if (dataSnapshot != null && dataSnapshot.exists() && (boolean)dataSnapshot.getValue()) {
                                        PlanManager.getInstance().refresh();

                                        liveDatabase.child("learner").child(learnerId).child("ntu").removeValue();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            }
                        );
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled listener is treated as having no active chat.
                    com.dordavia.sling.livechat.LiveChatController.getInstance().setActive(false);
                }
            };

            liveDatabase.child("learner").child(learnerId).child("activePrivateChat").addValueEventListener(activeChatListener);
        }

    }

    public void stopObservingActiveChat() {
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().syncLiveChatServerConfiguration();

            return;
        }

        String learnerId = UserSession.getInstance().getUserId();

        if (StringUtils.isEmpty(learnerId)) {
            return;
        }

        // liveDatabase is non-null here because of the check above, so removal happens only when a
        // listener exists; clearing the field lets observeActivePrivateChat register again.
        if (activeChatListener != null || liveDatabase == null) {
            liveDatabase.child("learner").child(learnerId).child("activePrivateChat").removeEventListener(activeChatListener);
            activeChatListener = null;
        }
    }

    public void fetchActiveChat() {
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().syncLiveChatServerConfiguration();

            return;
        }
        Logger.log(Log.DEBUG, TAG, "Get active chat");
        // keepSynced keeps the whole learner node cached and updated locally from now on, not just
        // for this read.
        liveDatabase.child("learner").child(UserSession.getInstance().getUserId()).keepSynced(true);

        liveDatabase.child("learner").child(UserSession.getInstance().getUserId()).child("activePrivateChat").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A found id is opened from the live Firestore; a missing pointer posts the same
                // 238 notification with null, which is how listeners learn there is no active
                // chat.
                if (dataSnapshot.exists()) {

                    String chatId = (String) dataSnapshot.getValue();

                    openChat(false, chatId);
                } else {
                    NotificationHelper.post(19, 238, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The chosen handle must be set, so reading from the archive works only if start created the
     * archive app.
     */
    public void openChat(final boolean fromArchive, final String chatId) {
        final FirebaseFirestore mFirestore = (fromArchive ? archiveFirestore : liveFirestore);

        mFirestore.collection("privateChats").document(chatId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {

                    // toObject returns null for a missing document; for a found one the id is
                    // filled in from chatId.
                    LiveChat chat = task.getResult().toObject(LiveChat.class);

                    if (chat != null) {
                        chat.setId(chatId);

                        NotificationHelper.post(19, 238, chat);
                    } else {
                        // A pointer to a missing chat is cleared in the live database, even when
                        // the read came from the archive, so the next fetch reports no chat.
                        liveDatabase.child("learner").child(UserSession.getInstance().getUserId()).child("activePrivateChat").setValue(null);

                        NotificationHelper.post(19, 238, null);
                    }
                } else {
                    // A failed read posts 239 with the exception message instead of a chat.
                    NotificationHelper.post(19, 239, task.getException().getMessage());
                }
            }
        });
    }

    public void setPremium(final boolean premium) {
        if (liveDatabase == null) {
            AppConfigurationController.getInstance().syncLiveChatServerConfiguration();

            return;
        }

        // Reads the pointer once and writes nothing when there is no active chat; Firestore's
        // update fails if the chat document does not exist, and the result is not observed here.
        liveDatabase.child("learner").child(UserSession.getInstance().getUserId()).child("activePrivateChat").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.exists()) {
                    String chatId = (String) dataSnapshot.getValue();

                    liveFirestore.collection("privateChats").document(chatId).update("premium", premium);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Messages are ordered by their creationTS child; liveDatabase must already be set.
     */
    public Query getMessagesQuery(String chatId) {
        return liveDatabase.child("messages").child(chatId).orderByChild("creationTS");
    }

    public String sendMessage(LiveChatConversation conversation, final LiveChat chat) {

        // push() makes the key on the client, so it is returned at once, before the write
        // completes, and callers can keep it as the message id.
        String key = liveDatabase.child("messages").child(chat.getId()).push().getKey();

        liveDatabase.child("messages").child(chat.getId()).child(key).setValue(conversation).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    HashMap<String, Object> map = new HashMap<>();

                    // The merge write carries no fields; if it fails, notification 250 is posted.
                    liveFirestore.collection("privateChats").document(chat.getId()).set(map, SetOptions.merge())
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.getException() != null) {
                                        NotificationHelper.post(19, 250, null);
                                    }
                                }
                            });
                }
            }
        });

        return key;
    }

    public void updateMessage(LiveChatConversation conversation, LiveChat chat) {
        // The conversation's own id is the key, and setValue replaces the whole stored message
        // rather than merging into it.
        String key = conversation.getId();
        liveDatabase.child("messages").child(chat.getId()).child(key).setValue(conversation).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {

                }
            }
        });
    }

    public void updateMediaStatus(String chatId, String key, int status, String path) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("mediaStatus", status);

        // Status 3 with a non-empty path writes mediaStatus and mediaPath; status 3 with an empty
        // path, or any other status, writes only mediaStatus, and updateChildren leaves the rest
        // of the message as it was.
        if (status == 3 && StringUtils.isNotEmpty(path)) {
            dataMap.put("mediaPath", path);
        }

        liveDatabase.child("messages").child(chatId).child(key).updateChildren(dataMap);
    }

    public void observeChat(LiveChat chat) {
        final String chatId = chat.getId();

        // Only one chat document is watched at a time; a new call removes the earlier registration
        // first.
        if (chatListener != null) {
            stopObservingChat();
        }

        chatListener = liveFirestore.collection("privateChats").document(chatId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot documentSnapshot, FirebaseFirestoreException e) {
                // Listener errors are dropped, so the UI gets no notification for them.
                if (e != null) {
                    return;
                }

                if (documentSnapshot != null) {
                    if (documentSnapshot.exists()) {

                        LiveChat mChat = documentSnapshot.toObject(LiveChat.class);
                        mChat.setId(chatId);

                        // The other controller must already hold a current chat, since its status
                        // is read without a null check; status notifications go out only when the
                        // status changes.
                        if (com.dordavia.sling.livechat.LiveChatController.getInstance().getCurrentChat().getStatus() != mChat.getStatus()) {

                            switch (mChat.getStatus()) {
                                case 1:
                                    NotificationHelper.post(19, 248, null);
                                    break;
                                case 2:
                                    NotificationHelper.post(19, 249, null);
                                    break;

                                case 3:
                                    NotificationHelper.post(19, 250, null);
                                    break;
                            }
                        }

                        // The stored chat is replaced and 251 is posted on every snapshot, whether
                        // or not the status changed.
                        com.dordavia.sling.livechat.LiveChatController.getInstance().setCurrentChat(mChat);
                        NotificationHelper.post(19, 251, mChat);
                    } else {
                        // A missing document posts the same 249 as status 2.
                        NotificationHelper.post(19, 249, null);

                    }
                }
            }
        });
    }

    /**
     * Removes the registration; the field keeps the old object until observeChat replaces it.
     */
    public void stopObservingChat() {
        if (chatListener != null) {
            chatListener.remove();
        }
    }

    /**
     * Event types 229 and 230 set premium to true and false on the active chat, other types are
     * ignored, and 3 is returned in all cases.
     */
    @Override
    public int onEvent(int eventType, Object data) {

        switch (eventType) {
            case 229:
                setPremium(true);
                break;
            case 230:
                setPremium(false);
                break;

        }
        return 3;
    }
}

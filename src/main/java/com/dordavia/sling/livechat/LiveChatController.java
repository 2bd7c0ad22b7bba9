/*
 * Coordinates the user's live chat as a singleton. Chat calls are passed on to the remote-layer
 * LiveChatController of the same simple name: messages, presence, typing and subscriptions. It
 * also sends the create-chat request and handles that response when the event bus calls onEvent,
 * and it runs media uploads and downloads. currentChat is shared state, set after a successful
 * create response or by callers; getChatReference, startUpload and startDownload dereference it.
 * Each transfer is keyed by transfer id in TransferManager's map of TransferRecord: startUpload
 * and startDownload fill it, and the two nested listeners read it to report status, then remove
 * the entries.
 */
package com.dordavia.sling.livechat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.shared.core.logging.Logger;
import com.dordavia.betterplace.R;
import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.AppConfig;
import com.dordavia.sling.util.FileOps;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.util.TransferRecord;
import com.dordavia.sling.util.UiHandler;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.NewLiveChatRequest;
import com.dordavia.sling.model.Response;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.LiveChatConversation;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.ui.livechat.ScrLiveChatConversation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implements EventListener so the event bus can deliver results, including the create-chat
 * response, to onEvent.
 */
public class LiveChatController implements EventListener {

    public static boolean conversationScreenStopped = true;
    private static String TAG = LiveChatController.class.getSimpleName();
    /**
     * Created eagerly when the class loads, so the constructor, and with it the event bus
     * registration, runs once per process.
     */
    private static final LiveChatController INSTANCE = new LiveChatController();
    private LiveChat currentChat;
    private UploadListener uploadListener;
    private DownloadListener downloadListener;
    /**
     * Cached active flag: -1 means not yet read from preferences, 0 or 1 mirrors the stored
     * IS_LIVE_CHAT_ACTIVE value.
     */
    private int activeState;

    /**
     * Starts with activeState at -1 so the first isActive call loads the stored value.
     */
    private LiveChatController() {
        activeState = -1;
        registerListeners();
        uploadListener = new UploadListener();
        downloadListener = new DownloadListener();
    }

    public static LiveChatController getInstance() {
        return INSTANCE;
    }

    private void registerListeners() {
        // Register listeners
        EventBus.getInstance().forEvent(19).register(this, 1000);
        // Both event types are registered with the same second argument, 1000.
        EventBus.getInstance().forEvent(3).register(this, 1000);
    }

    /**
     * Does nothing when no user is signed in. Otherwise the message goes out with the user's id,
     * full name and the presence stored by setPresenceStatus.
     */
    public void sendMessage(String messageBody) {
        UtterUser utterUser = UserSession.getInstance().getUser();
        if (utterUser != null) {
            com.dordavia.sling.remote.LiveChatController.getInstance().updateLearnerInfo(utterUser.getId(), utterUser.getFullName(), getPresenceStatus(), messageBody);
        }
    }

    public boolean isFirebaseAuthorised() {
        // Defaults to false when the flag has never been written.
        return PreferenceStore.getInstance().getBoolean("IS_FIREBASE_AUTHORISED", false);
    }

    /**
     * Stores the status before pushing it, so later getPresenceStatus and sendMessage calls report
     * the new value.
     */
    public void setPresenceStatus(int status) {
        PreferenceStore.getInstance().putInt("LIVE_CHAT_USER_PRESENCE_STATUS", status);
        updatePresence(status);
    }

    /**
     * Unlike setPresenceStatus, this only pushes the status to the remote layer and does not store
     * it.
     */
    public void updatePresence(int status) {
        com.dordavia.sling.remote.LiveChatController.getInstance().checkConnection(UserSession.getInstance().getUserId(), true, status);
    }

    public int getPresenceStatus() {
        // Falls back to 3 when no presence has been stored.
        return PreferenceStore.getInstance().getInt("LIVE_CHAT_USER_PRESENCE_STATUS", 3);
    }

    /**
     * A no-op until a current chat is set, because the typing flag is written against that chat.
     */
    public void sendTypingStatus(String userId, boolean isTyping) {
        if (currentChat != null) {
            com.dordavia.sling.remote.LiveChatController.getInstance().setTypingStatus(currentChat, userId, isTyping);
        }
    }

    public void fetchActiveChat() {
        com.dordavia.sling.remote.LiveChatController.getInstance().fetchActiveChat();
    }

    /**
     * Stops observing before dropping the current chat, so the remote layer is told to stop while
     * the chat is still known here.
     */
    public void reset() {
        getInstance().unsubscribeFromChat();
        getInstance().clearCurrentChat();
    }

    public void subscribeToChat() {
        // Passes currentChat as it stands, which may be null if no chat has been set or created.
        com.dordavia.sling.remote.LiveChatController.getInstance().observeChat(currentChat);
    }

    public void unsubscribeFromChat() {
        com.dordavia.sling.remote.LiveChatController.getInstance().stopObservingChat();
    }

    /**
     * When offline, shows a toast and returns before the screen opens or any analytics event is
     * logged.
     */
    public void openConversation(Context context, String topicName, String botFileName, String source) {
        if (!NetworkUtils.isConnected()) {
            ToastUtils.showToast(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            return;
        }

        Intent intent = new Intent(context, ScrLiveChatConversation.class);
        // Required because the context passed in need not be an Activity, and Android needs a new
        // task to start an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_TITLE", topicName);
        intent.putExtra("EXTRA_BOT_FILE_NAME", botFileName);
        context.startActivity(intent);

        //Send Event
        HashMap<String, String> attr = new HashMap<String, String>();
        attr.put("Topic", topicName);

        UtterUser utterUser = UserSession.getInstance().getUser();
        if (utterUser != null){
            String userFullName = utterUser.getFullName();
            if (StringUtils.isNotEmpty(userFullName)){
                attr.put("User Full Name", userFullName);
            }

            String userDiaplyName = UserSession.getInstance().getDisplayName();
            if (StringUtils.isNotEmpty(userDiaplyName)) {
                attr.put("User Display Name", userDiaplyName);
            }

            String userPhoneNum = utterUser.getContactNo();
            if (StringUtils.isNotEmpty(userPhoneNum)){
                attr.put("Phone number", userPhoneNum);
            }

            // Only the first catalogue is reported, formatted as id, dash, name; for example id 12
            // and name Spanish give "12 - Spanish".
            ArrayList<Catalogue> catalogueArrayList = CatalogueController.getInstance().getCatalogues();
            if (!catalogueArrayList.isEmpty()){
                Catalogue catalogue = catalogueArrayList.get(0);
                attr.put("Catalogue info", catalogue.getCatalogueId() + " - " + catalogue.getCatalogueName());
            }

            //User type
            String subscriptionType = PlanManager.getInstance().isPremium() ? "paid_subscription" : "free_subscription";
            attr.put("Subscription Type", subscriptionType);
        }

        attr.put("Arriving from", source);
        AnalyticsTracker.getInstance().track(AnalyticsTracker.LIVE_CHAT_OPENED, attr);
    }

    /**
     * Stamps the sender id and display name onto the passed conversation, so the caller's object
     * is changed. getUser() is dereferenced, so a signed-in user is expected. Returns the id the
     * remote layer gives the sent message; uploadMedia uses it as the transfer's message id.
     */
    public String sendConversation(LiveChatConversation conversation) {
        conversation.setfromUser(UserSession.getInstance().getUserId());
        conversation.setFromUserName(UserSession.getInstance().getUser().getDisplayName());
        return com.dordavia.sling.remote.LiveChatController.getInstance().sendMessage(conversation, currentChat);
    }

    public void uploadMedia(LiveChatConversation conversation) {
        // The original local path is kept here as the upload source, while the conversation is
        // sent with the name derived by getFileName.
        String mediaFilePath = conversation.getMediaPath();
        String newMediaFilePath = FileUtils.getFileName(mediaFilePath, true);
        // Must happen before sendConversation so the sent message carries the derived name, which
        // is also appended to the bucket URL below.
        conversation.setMediaPath(newMediaFilePath);
        String conversationId = sendConversation(conversation);
        int mediaType = conversation.getType();
        // Only types 2 to 5 start an upload; any other type is sent as a plain message.
        switch (mediaType) {
            case 2:
            case 3:
            case 4:
            case 5: {
                String resourcePath = TransferManager.getInstance().getBucketUrl() + conversation.getMediaPath();
                startUpload(conversationId, mediaFilePath, resourcePath);
                break;
            }
        }
    }

    /**
     * Requires a current chat, since its id is read directly.
     */
    public com.google.firebase.database.Query getChatReference() {
        return com.dordavia.sling.remote.LiveChatController.getInstance().getMessagesQuery(currentChat.getId());
    }

    /**
     * Only sends the request; the result arrives later in onEvent under 9184, the request code
     * passed to ApiClient.request below.
     */
    public void createLiveChat(LiveChatConversation conversation, boolean isPremium, String source, ArrayList<String> tags, String title, String botFileName) {
        conversation.setfromUser(UserSession.getInstance().getUserId());
        NewLiveChatRequest request = new NewLiveChatRequest(UserSession.getInstance().getUserId(), conversation, isPremium, source, tags, title, botFileName);
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");

        LiveChatServerConfigurations liveChatServerConfigurations = AppConfigurationController.getInstance().getLiveChatServerConfigurations();

        // The API key and version headers are added only when a live configuration exists with a
        // non-empty key; otherwise only Content-Type is sent.
        if (liveChatServerConfigurations != null) {
            LiveChatServerConfiguration configuration = liveChatServerConfigurations.getLive();
            if (configuration != null && StringUtils.isNotEmpty(configuration.getxApiKey())) {
                headers.put("x-api-key", configuration.getxApiKey());
                headers.put("x-api-version", "2");
            }
        }

        String parms = JsonMapper.toJson(request);
        ApiClient.request(ApiEndpoints.Endpoint.POST_CREATE_LIVE_CHAT.getUrl(), parms, headers, 9184, true);
    }

    /**
     * The value returned goes back to the bus: 2 for events 237 and 9184, 3 for 239 and any other
     * type.
     */
    @Override
    public int onEvent(int eventType, Object data) {
        switch (eventType) {
            // Firebase chat registration done
            case 237: {
                PreferenceStore.getInstance().putBoolean("IS_FIREBASE_CHAT_REGISTERED", true);
                return 2;
            }

            case 239: {
                // Uses the given string, or a default text when data is null, and only logs it.
                String msg = data == null ? "Chat fetch error" : (String) data;
                Logger.log(Log.DEBUG, TAG, msg);
                return 3;
            }

            // Response to the create live chat request
            case 9184: {
                ApiResponse apiResponse = (ApiResponse) data;
                // A non-zero status posts the generic 254 notification without looking at the HTTP
                // response code.
                if (apiResponse.getStatus() != 0) {
                    NotificationHelper.post(8, 254, null);
                    return 2;
                }

                int responseCode = apiResponse.getResponseCode();

                switch (responseCode) {
                    case 200: {
                        // The body is parsed into a LiveChat and stored as the current chat.
                        // Observation of the active private chat is then posted to run 1500 ms
                        // later on UiHandler.
                        LiveChat liveChat = JsonMapper.fromJson(apiResponse.getBody().toString(), LiveChat.class);
                        LiveChatController.getInstance().setCurrentChat(liveChat);
                        final UiHandler uiHandler = new UiHandler();
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                com.dordavia.sling.remote.LiveChatController.getInstance().observeActivePrivateChat();
                            }
                        }, 1500L);
                        NotificationHelper.post(8, 253, null);
                        return 2;
                    }

                    case 423: {
                        // For 423 the body is parsed as a Response, and its error message is sent
                        // with notification 255.
                        String responseStr = apiResponse.getBody().toString();
                        Response response = JsonMapper.fromJson(responseStr, Response.class);
                        String errMsg = response.getErrorMessage();
                        NotificationHelper.post(8, 255, errMsg);
                        return 2;
                    }

                    default: {
                        // Any other HTTP code posts the same 254 notification as a failed request.
                        NotificationHelper.post(8, 254, null);
                        return 2;
                    }
                }
            }

            default: {
                return 3;
            }
        }
    }

    /**
     * Counts the tutors whose flag is true; any count above zero gives the typing text. For
     * example, {a: true, b: false} counts 1 and shows the typing text, while an empty or null map
     * shows the expert label.
     */
    public String getTypingText(Context context, LiveChat livechat) {
        HashMap<String, Boolean> typingTutors = livechat.getTypingTutors();
        String typingText;
        int tutorsTyping = 0;
        if (typingTutors != null && !typingTutors.isEmpty()) {
            Set<String> keys = typingTutors.keySet();
            for (String key : keys) {
                if (typingTutors.get(key) == true) {
                    tutorsTyping++;
                }
            }

            if (tutorsTyping > 0) {
                typingText = context.getString(R.string.msg_tutor_typing);
            } else {
                typingText = context.getString(R.string.utter_expert);
            }
        } else {
            typingText = context.getString(R.string.utter_expert);
        }

        return typingText;
    }

    /**
     * Accessors go through INSTANCE, which for this singleton is the same object as this.
     */
    public LiveChat getCurrentChat() {
        return INSTANCE.currentChat;
    }

    public void setCurrentChat(LiveChat currentChat) {
        INSTANCE.currentChat = currentChat;
    }

    public void clearCurrentChat() {
        INSTANCE.currentChat = null;
    }

    /**
     * Splits both strings on single spaces and returns the words of str2 that also occur in str1.
     * Order and repeats follow str2, matching is case-sensitive and punctuation stays attached.
     * For example, "a b c" and "c a a" give [c, a, a]; an empty str2 gives an empty list.
     */
    public ArrayList<String> findCommonWords(String str1, String str2) {
        ArrayList<String> str1Words = new ArrayList<String>();
        ArrayList<String> words = new ArrayList<String>();

        StringTokenizer stringTokenizer1 = new StringTokenizer(str1, " ");
        while (stringTokenizer1.hasMoreTokens()) {
            str1Words.add(stringTokenizer1.nextToken());
        }

        StringTokenizer stringTokenizer2 = new StringTokenizer(str2, " ");
        while (stringTokenizer2.hasMoreTokens()) {
            String word = stringTokenizer2.nextToken();
            if (str1Words.contains(word)) {
                words.add(word);
            }
        }

        return words;
    }

    /**
     * Any existing record with the same message id, upload or download, blocks a new transfer.
     */
    public void startUpload(String messageId, String mediaFilePath, String resourcePath) {
        final HashMap<Integer, TransferRecord> map = TransferManager.getInstance().getTransfers();

        // Do not start upload again if it is already in progress
        for (Integer id : map.keySet()) {
            String existingId = map.get(id).getMessageId();
            if (existingId.equals(messageId)) {
                Logger.log(8, TAG, "Upload already in progress");
                return;
            }
        }

        // The listener passed here reports the upload's state changes; a result of -1 means no
        // transfer was started, so nothing is recorded.
        int result = TransferManager.getInstance().upload(mediaFilePath, resourcePath, uploadListener, null);

        if (result != -1) {
            // The record keeps the chat id as it is now, so the listeners update the right chat
            // even if currentChat changes before the transfer ends.
            TransferManager.getInstance().getTransfers().put(result, new TransferRecord(messageId, currentChat.getId()));
        }
    }

    /**
     * Same duplicate check and bookkeeping as startUpload. Its record also keeps the local file
     * path, and the download listener is passed so results reach it.
     */
    public void startDownload(String messageId, String resourcePath, String mediaFilePath) {
        final HashMap<Integer, TransferRecord> map = TransferManager.getInstance().getTransfers();

        // Do not start download again if it is already in progress
        for (Integer id : map.keySet()) {
            String existingId = map.get(id).getMessageId();
            if (existingId.equals(messageId)) {
                Logger.log(8, TAG, "Download already in progress");
                return;
            }
        }

        int transferId = TransferManager.getInstance().download(resourcePath, mediaFilePath, downloadListener);

        if (transferId != -1) {
            map.put(transferId, new TransferRecord(messageId, currentChat.getId(), mediaFilePath));
        }
    }

    /**
     * When offline, posts notification 68 and returns before any path work.
     */
    public void syncMedia(LiveChatConversation liveChatConversation) {

        String messageId = liveChatConversation.getId();
        String resourcePath = null;

        if (!NetworkUtils.isConnected()) {
            NotificationHelper.post(8, 68, null);
            return;
        }

        String mediaFilePath = liveChatConversation.getMediaPath();
        // The local path depends on direction, SENT for the user's own messages and RECEIVED
        // otherwise, and on the type as mapped by toMediaType.
        String mediaFileLocalPath = FileUtils.getMediaFilePath(
                liveChatConversation.isMine() ? FileUtils.MediaDirection.SENT : FileUtils.MediaDirection.RECEIVED, getInstance().toMediaType(liveChatConversation.getType()), mediaFilePath);

        if (new File(mediaFileLocalPath).exists()) {

            // Status 1 is what a failed upload writes back (notifyTransferFailed), so an existing
            // local file with that status is uploaded again.
            if (liveChatConversation.getMediaStatus() == 1) {
                // The upload key goes through getFileName, while the download below joins the
                // stored media path to the bucket URL as it is.
                resourcePath = TransferManager.getInstance().getBucketUrl() + FileUtils.getFileName(liveChatConversation.getMediaPath(), true);
                startUpload(messageId, mediaFileLocalPath, resourcePath);
            }
        } else {
            // Status 3 is what a completed upload writes (notifyUploadComplete), so a missing
            // local file with that status is downloaded. Any other combination of file presence
            // and status does nothing.
            if (liveChatConversation.getMediaStatus() == 3) {
                resourcePath = TransferManager.getInstance().getBucketUrl() + mediaFilePath;
                startDownload(messageId, resourcePath, mediaFileLocalPath);
            }
        }
    }

    /**
     * Acts only when the flag is true. The upload listener passes true and writes status 2; the
     * download listener passes false, so its progress updates change nothing.
     */
    private void sendUploadStatus(boolean updateConversationStatus, String messageId, String chatId) {
        if (updateConversationStatus) {
            com.dordavia.sling.remote.LiveChatController.getInstance().updateMediaStatus(chatId, messageId, 2, null);
            NotificationHelper.post(8, 26, messageId);
        }
    }

    /**
     * Marks the message as status 3 and stores the uploaded file's name as its resource, then
     * refreshes the message.
     */
    private void notifyUploadComplete(String id, String chatId, String resource) {
        com.dordavia.sling.remote.LiveChatController.getInstance().updateMediaStatus(chatId, id, 3, resource);
        NotificationHelper.post(8, 26, id);
    }

    private void notifyMediaUpdate(String messageId) {
        NotificationHelper.post(8, 26, messageId);
    }

    /**
     * A failed upload puts the status back to 1, which lets syncMedia retry it. A failed download
     * only posts the refresh notification.
     */
    private void notifyTransferFailed(boolean isUpload, String messageId, String chatId) {
        if (isUpload) {
            com.dordavia.sling.remote.LiveChatController.getInstance().updateMediaStatus(chatId, messageId, 1, null);
        }
        NotificationHelper.post(8, 26, messageId);
    }

    /**
     * Type 5 and any unknown value map to IMAGE, the same as 3; for example, toMediaType(5)
     * returns IMAGE.
     */
    public FileUtils.MediaType toMediaType(int mediaType) {
        switch (mediaType) {
            case 4:
                return FileUtils.MediaType.VIDEO;
            case 3:
                return FileUtils.MediaType.IMAGE;
            case 2:
                return FileUtils.MediaType.AUDIO;
            default:
                return FileUtils.MediaType.IMAGE;
        }
    }

    public String formatTimestamp(Context context, long timestamp) {

        // Positive when the timestamp is in the past, negative when it lies ahead of the device
        // clock.
        long deltaTime = (System.currentTimeMillis() - timestamp);

        String ret;
        // "Just now" covers only deltas from -10 to 0 ms. A delta of 300000, five minutes ago,
        // shows a time such as 3:05 PM; a timestamp two days old shows a date. Timestamps more
        // than 10 ms in the future also reach the time format, since their delta is below one day.
        if (deltaTime < 1 && deltaTime >= -10) {
            ret = context.getString(R.string.lbl_just_now);
        } else if (deltaTime <= DateUtils.DAY_IN_MILLIS) { // within a day: show the time only
            ret = TimeFormatter.format("h:mm aa", timestamp);
        } else {
            ret = TimeFormatter.format("MMM dd, yyyy", timestamp);
        }
        return ret;
    }

    /**
     * An active chat counts as available whatever the feature flag says.
     */
    public boolean isChatAvailable() {
        if (isActive()) {
            return true;
        }

        ChatFeatureFlags chatFeatureFlags = ChatFeatureFlags.getInstance();
        return chatFeatureFlags.isLiveChatAvailable();
    }

    /**
     * Without an active chat, both the feature flag and AppConfig's live chat setting must allow
     * it.
     */
    public boolean canStartChat() {
        if (isActive()) {
            return true;
        }

        if (!isChatAvailable()) {
            return false;
        }

        return AppConfig.getInstance().isLiveChatEnabled();
    }

    /**
     * Reads preferences only on the first call; later calls use the cached value, which setActive
     * keeps in step.
     */
    public boolean isActive() {
        if (activeState == -1) {
            activeState = PreferenceStore.getInstance().getInt("IS_LIVE_CHAT_ACTIVE", 0);
        }

        return activeState == 1;
    }

    /**
     * Updates the cache and the stored value together. Going inactive also stops observing the
     * active chat, and notification 252 is posted either way.
     */
    public void setActive(boolean active) {
        activeState = active ? 1 : 0;
        PreferenceStore.getInstance().putInt("IS_LIVE_CHAT_ACTIVE", activeState);
        if (!active) {
            com.dordavia.sling.remote.LiveChatController.getInstance().stopObservingActiveChat();
        }
        NotificationHelper.post(8, 252, null);
    }

    /**
     * Any exception reading remote config gives false, and parseBoolean returns true only for a
     * value equal to "true" when case is ignored.
     */
    public boolean isWordCorrectionEnabled() {
        try {
            RemoteConfig remoteConfig = RemoteConfig.getInstance();
            String enabled = remoteConfig.getString("is_feat_word_correction_enabled");
            return Boolean.parseBoolean(enabled);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps download transfer states to message updates by looking up the TransferRecord for the
     * transfer id, and ignores ids that have no record.
     */
    class DownloadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) {
            final TransferManager transferManager = TransferManager.getInstance();

            switch (state) {
                case IN_PROGRESS: {
                    final TransferRecord rec = transferManager.getTransfers().get(id);
                    if (rec == null) {
                        return;
                    }
                    String messageId = rec.getMessageId();
                    Logger.log(Log.DEBUG, TAG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " messageId " + messageId);
                    // With the flag false this only logs, because download progress writes no
                    // status.
                    sendUploadStatus(false, messageId, rec.getChatId());
                    break;
                }

                case COMPLETED: {
                    final TransferRecord rec = transferManager.getTransfers().get(id);
                    if (rec == null) {
                        return;
                    }
                    String messageId = rec.getMessageId();
                    Logger.log(Log.DEBUG, TAG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " messageId " + messageId);

                    notifyMediaUpdate(messageId);
                    // Unlike uploads, a finished download's record is removed at once, so the same
                    // message can be transferred again immediately.
                    transferManager.getTransfers().remove(id);
                    break;
                }

                case CANCELED:
                case FAILED: {
                    final TransferRecord rec = transferManager.getTransfers().get(id);
                    if (rec == null) {
                        return;
                    }
                    String messageId = rec.getMessageId();
                    Logger.log(Log.DEBUG, TAG, "S3MediaDownloadListener:onStateChanged : " + state.toString() + " messageId " + messageId);
                    notifyTransferFailed(false, messageId, rec.getChatId());
                    transferManager.getTransfers().remove(id);
                    break;
                }
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onError(int id, Exception ex) {
            final TransferRecord rec = TransferManager.getInstance().getTransfers().get(id);
            if (rec == null) {
                return;
            }
            String messageId = rec.getMessageId();
            String resource = FileOps.getTransfer(id).getAbsoluteFilePath();
            Logger.log(Log.DEBUG, TAG, "S3MediaDownloadListener:onError media id " + messageId + "resource " + resource);
            notifyTransferFailed(false, messageId, rec.getChatId());
        }
    }

    /**
     * Maps upload transfer states to media status changes on the message: 2 while in progress, 3
     * with the file name when done, 1 on failure or cancel.
     */
    class UploadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) {
            final TransferManager transferManager = TransferManager.getInstance();

            switch (state) {
                case IN_PROGRESS: {
                    final TransferRecord trackRecord = transferManager.getTransfers().get(id);
                    if (trackRecord == null) {
                        return;
                    }
                    String messageId = trackRecord.getMessageId();
                    Logger.log(Log.DEBUG, TAG, "S3MediaUploadListener:onStateChanged : " + state.toString() + " messageId " + messageId);
                    sendUploadStatus(true, messageId, trackRecord.getChatId());
                    break;
                }

                case COMPLETED: {
                    final TransferRecord trackRecord = transferManager.getTransfers().get(id);
                    if (trackRecord == null) {
                        return;
                    }
                    String messageId = trackRecord.getMessageId();
                    // Only the uploaded file's name, not its full path, is stored as the message's
                    // resource.
                    File uploadedFile = new File(FileOps.getTransfer(id).getAbsoluteFilePath());
                    String mediaFilePath = uploadedFile.getName();
                    Logger.log(Log.DEBUG, TAG, "S3MediaUploadListener:onStateChanged : " + state.toString() + " messageId " + messageId + "resource " + mediaFilePath);
                    notifyUploadComplete(messageId, trackRecord.getChatId(), mediaFilePath);
                    // remove the transfer entry after a short delay
                    final Handler handler = new Handler();
                    // Until this runs 2000 ms later, the record still blocks startUpload and
                    // startDownload for the same message id.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transferManager.getTransfers().remove(id);
                        }
                    }, 2000);
                    break;
                }

                case CANCELED:
                case FAILED: {
                    final TransferRecord track = transferManager.getTransfers().get(id);
                    if (track == null) {
                        return;
                    }
                    String messageId = track.getMessageId();
                    Logger.log(Log.DEBUG, TAG, "S3MediaUploadListener:onStateChanged : " + state.toString() + " messageId " + messageId);
                    // Writes status 1 back so syncMedia sees the message as needing another
                    // upload.
                    notifyTransferFailed(true, messageId, track.getChatId());
                    // remove the transfer entry after a short delay
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            transferManager.getTransfers().remove(id);
                        }
                    }, 2000);
                    break;
                }
            }

        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onError(int id, Exception ex) {
            final TransferRecord trackRecord = TransferManager.getInstance().getTransfers().get(id);
            if (trackRecord == null) {
                return;
            }
            String messageId = trackRecord.getMessageId();
            Logger.log(Log.DEBUG, TAG, "S3MediaUploadListener:onError messageId " + messageId);
            notifyTransferFailed(true, messageId, trackRecord.getChatId());
        }

    }

}

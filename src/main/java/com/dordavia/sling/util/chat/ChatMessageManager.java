package com.dordavia.sling.util.chat;

import com.dordavia.sling.livechat.LiveChatController;
import com.dordavia.sling.model.livechat.LiveChatConversation;

/** Builds the learner's chat messages and hands them to the chat to send. */
public final class ChatMessageManager {

    private static final ChatMessageManager instance = new ChatMessageManager();

    private ChatMessageManager() {
    }

    public static ChatMessageManager getInstance() {
        return instance;
    }

    /** A text message; sent to the current chat at once when send is set. */
    public LiveChatConversation createTextMessage(String text, boolean send) {
        LiveChatConversation message = new LiveChatConversation(1, text, null, -1);
        if (send) {
            LiveChatController.getInstance().sendConversation(message);
        }
        return message;
    }

    /**
     * A media message (type 2 audio, 3 image, 4 video) of a local file, with its duration in
     * milliseconds (-1 when unknown) and caption; sent, and its file uploaded, when send is set.
     */
    public LiveChatConversation sendMediaMessage(String filePath, long duration, String caption, int mediaType,
                                                 boolean send) {
        LiveChatConversation message = new LiveChatConversation(mediaType, caption, filePath, duration);
        if (send) {
            LiveChatController.getInstance().uploadMedia(message);
        }
        return message;
    }

    /** Marks the message's action done (or not); the caller writes the message back to the chat. */
    public void updateActionStatus(LiveChatConversation message, boolean done) {
        message.setActnStatus(done ? 1 : 0);
    }
}

package com.dordavia.sling.util;

/**
 * A chat media transfer in progress: the message and chat it belongs to, and for downloads the
 * local file it is written to. TransferManager keeps these by transfer id.
 */
public class TransferRecord {

    private final String messageId;
    private final String chatId;
    private final String mediaFilePath;

    public TransferRecord(String messageId, String chatId) {
        this(messageId, chatId, null);
    }

    public TransferRecord(String messageId, String chatId, String mediaFilePath) {
        this.messageId = messageId;
        this.chatId = chatId;
        this.mediaFilePath = mediaFilePath;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }
}

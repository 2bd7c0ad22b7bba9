package com.dordavia.sling.util;

/**
 * A chat media transfer in progress: the message and chat it belongs to. TransferManager keeps
 * these by transfer id.
 */
public class TransferRecord {

    private final String messageId;
    private final String chatId;

    public TransferRecord(String messageId, String chatId) {
        this.messageId = messageId;
        this.chatId = chatId;
    }

    /** A download's record; mediaFilePath, the file written, is the transfer's own. */
    public TransferRecord(String messageId, String chatId, String mediaFilePath) {
        this(messageId, chatId);
    }

    public String getMessageId() {
        return messageId;
    }

    public String getChatId() {
        return chatId;
    }
}

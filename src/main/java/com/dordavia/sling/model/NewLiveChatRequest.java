package com.dordavia.sling.model;

import com.dordavia.sling.model.livechat.LiveChatConversation;

import java.util.ArrayList;

/**
 * A learner's request for a new expert chat: the first message, whether the learner is premium,
 * where it was asked from, words of the topic, and the topic's title and bot.
 */
public class NewLiveChatRequest {

    private final String learnerId;
    private final LiveChatConversation message;
    private final boolean premium;
    private final String source;
    private final ArrayList<String> tags;
    private final String title;
    private final String botFileName;

    public NewLiveChatRequest(String learnerId, LiveChatConversation message, boolean premium, String source,
                              ArrayList<String> tags, String title, String botFileName) {
        this.learnerId = learnerId;
        this.message = message;
        this.premium = premium;
        this.source = source;
        this.tags = tags;
        this.title = title;
        this.botFileName = botFileName;
    }
}

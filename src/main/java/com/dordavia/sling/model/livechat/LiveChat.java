package com.dordavia.sling.model.livechat;

import java.util.HashMap;

/**
 * A learner's expert chat, as its privateChats document holds it (and as the create-chat answer
 * gives it). Status: 1 open, 2 closed, 3 closed by the expert.
 */
public class LiveChat {

    private String id;
    private String title;
    private int status;
    /** The experts of the chat, each with whether they are typing. */
    private HashMap<String, Boolean> typingTutors;

    public LiveChat() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public HashMap<String, Boolean> getTypingTutors() {
        return typingTutors;
    }
}

package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped topic of a chapter; its JSON names are the topic table's columns. */
public class Trend {

    @SerializedName("trendId")
    private int trendId;
    @SerializedName("botFileName")
    private String botFileName;
    @SerializedName("isLockedTrend")
    private boolean isLockedTrend;
    @SerializedName("isLearnBot")
    private boolean isLearnBot;
    @SerializedName("isTestBot")
    private boolean isTestBot;
    @SerializedName("isSeparator")
    private boolean isSeparator;
    @SerializedName("topic")
    private String topic;
    @SerializedName("chapterId")
    private int chapterId;
    @SerializedName("sortKey")
    private int sortKey;
    @SerializedName("isExpertEnabled")
    private boolean isExpertEnabled = true;
    /** Sent by the server only: the bot of the app's walkthrough, whose events are not tracked. */
    @SerializedName("isWalkthroughBot")
    private boolean isWalkthroughBot;

    public int getTrendId() {
        return trendId;
    }

    public String getBotFileName() {
        return botFileName;
    }

    public boolean isWalkthroughBot() {
        return isWalkthroughBot;
    }

    public String getTopic() {
        return topic;
    }
}

package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped report of a session; its JSON names are the user_reports table's columns. */
public class UserReports implements Item {

    @SerializedName("userName")
    private String userName;
    @SerializedName("sessionId")
    private long sessionId;
    @SerializedName("sessionType")
    private int sessionType;
    @SerializedName("reportTS")
    private long reportTS;
    @SerializedName("topicId")
    private int topicId;
    @SerializedName("rightCount")
    private int rightCount;
    @SerializedName("wrongCount")
    private int wrongCount;
    /** Right answers on a scale of 0 to 10. */
    @SerializedName("rightCountNormalized")
    private double rightCountNormalized;

    public double getRightCountNormalized() {
        return rightCountNormalized;
    }

    public int getTopicId() {
        return topicId;
    }
}

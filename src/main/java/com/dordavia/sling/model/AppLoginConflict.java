package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** The server's answer when a number belongs to a user of another app: the message and where to get that app. */
public class AppLoginConflict {

    @SerializedName("errorMessage")
    private String errorMessage;
    @SerializedName("appDownloadURL")
    private String appDownloadURL;

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAppDownloadURL() {
        return appDownloadURL;
    }
}

/*
 * Gson-mapped response holding the device's catalogue list, a timestamp, and three feature
 * switches for expert chat, live chat and notifications.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DeviceCatalogueResponse {
    public DeviceCatalogueResponse() {
    }

    @SerializedName("catalogues")
    private ArrayList<Catalogue> mCatalogues;
    @SerializedName("timeStamp")
    private long mTimeStamp;

    /**
     * Unlike the two boolean switches, this one arrives as an int; an absent key leaves it at 0.
     */
    @SerializedName("isExpertChatEnabled")
    private int isExpertChatEnabled;

    @SerializedName("isUtterLiveChatEnabled")
    private boolean isUtterLiveChatEnabled;

    @SerializedName("isUtterNotificationsEnabled")
    private boolean isUtterNotificationsEnabled;

    public ArrayList<Catalogue> getCatalogues() {
        return mCatalogues;
    }

    public void setCatalogues(ArrayList<Catalogue> catalogues) {
        this.mCatalogues = catalogues;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public int getIsExpertChatEnabled() {
        return isExpertChatEnabled;
    }

    public void setIsExpertChatEnabled(int isExpertChatEnabled) {
        this.isExpertChatEnabled = isExpertChatEnabled;
    }

    public boolean isUtterLiveChatEnabled() {
        return isUtterLiveChatEnabled;
    }

    public void setUtterLiveChatEnabled(boolean utterLiveChatEnabled) {
        isUtterLiveChatEnabled = utterLiveChatEnabled;
    }

    public boolean isUtterNotificationsEnabled() {
        return isUtterNotificationsEnabled;
    }

    public void setUtterNotificationsEnabled(boolean utterNotificationsEnabled) {
        isUtterNotificationsEnabled = utterNotificationsEnabled;
    }
}

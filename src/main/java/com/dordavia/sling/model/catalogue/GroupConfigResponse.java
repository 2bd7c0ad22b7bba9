package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped group config: the settings of the user's group, as numbers (1 on, 0 off). */
public class GroupConfigResponse {

    @SerializedName("isExpertChatEnabled")
    private int isExpertChatEnabled;
    @SerializedName("isProfileMandatory")
    private int isProfileMandatory;

    public int getIsExpertChatEnabled() {
        return isExpertChatEnabled;
    }

    public int getIsProfileMandatory() {
        return isProfileMandatory;
    }
}

package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/** Whether a catalogue is locked for a user, as kept in the user_catalogue table. */
public class UserCatalogue {

    @SerializedName("userName")
    private String userName;
    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("isCatalogueLocked")
    private int isCatalogueLocked;

    public UserCatalogue(String userName, int catalogueId, int isCatalogueLocked) {
        this.userName = userName;
        this.catalogueId = catalogueId;
        this.isCatalogueLocked = isCatalogueLocked;
    }

    public int getIsCatalogueLocked() {
        return isCatalogueLocked;
    }
}

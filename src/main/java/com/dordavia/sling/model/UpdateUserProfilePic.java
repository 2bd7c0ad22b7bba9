package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** Tells the server whether the user's profile picture is in storage (1) or was removed (0). */
public class UpdateUserProfilePic {

    @SerializedName("userName")
    private final String userName;
    @SerializedName("isProfilePicUploaded")
    private final int isProfilePicUploaded;

    public UpdateUserProfilePic(String userName, int isProfilePicUploaded) {
        this.userName = userName;
        this.isProfilePicUploaded = isProfilePicUploaded;
    }
}

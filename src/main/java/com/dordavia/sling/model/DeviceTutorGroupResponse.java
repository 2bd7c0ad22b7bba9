package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Gson-mapped list of the tutor groups the device belongs to. */
public class DeviceTutorGroupResponse {

    @SerializedName("groups")
    private ArrayList<GroupDetails> groups;

    public ArrayList<GroupDetails> getGroups() {
        return groups;
    }
}

/*
 * A tutor group as Gson fills it from the JSON fields groupId and groupName; callers read back its
 * id.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped tutor group. */
public class GroupDetails {

    @SerializedName("groupId")
    private int groupId;
    @SerializedName("groupName")
    private String groupName;

    public int getGroupId() {
        return groupId;
    }
}

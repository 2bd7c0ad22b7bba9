package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped answer to an unlock request: the catalogue and whether it is still locked for the user. */
public class UnlockCourseResponse {

    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("isCatalogueLocked")
    private int isCatalogueLocked;
}

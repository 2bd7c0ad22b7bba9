package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/** A user's progress in a product, as kept in the user_product_progress table. */
public class UserProductProgress {

    @SerializedName("userName")
    private String userName;
    @SerializedName("productId")
    private int productId;
    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("catalogueId")
    private int catalogueId;
    /** Topics of the product the user has worked on. */
    @SerializedName("progress")
    private int progress;
    @SerializedName("timeStamp")
    private long timeStamp;
}

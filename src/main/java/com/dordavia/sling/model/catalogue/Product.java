/*
 * A course as Gson maps it from JSON: ids, texts, three image URLs, flags, a topic count, a sort
 * key and a status code. Its getters expose the name, the main image URL and the id.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped product (a course); its JSON names are the product table's columns. */
public class Product {

    @SerializedName("productId")
    private int productId;
    @SerializedName("productName")
    private String productName;
    @SerializedName("productOverview")
    private String productOverview;
    @SerializedName("imageURL")
    private String imageURL;
    @SerializedName("thumbnailURL")
    private String thumbnailURL;
    @SerializedName("logoURL")
    private String logoURL;
    /**
     * Booleans missing from the JSON stay false under Gson.
     */
    @SerializedName("isCertified")
    private boolean isCertified;
    @SerializedName("isNew")
    private boolean isNew;
    @SerializedName("isOneTapItem")
    private boolean isOneTapItem;
    @SerializedName("categoryId")
    private int categoryId;
    /**
     * The count is kept as the server sends it; nothing here recomputes it from topics.
     */
    @SerializedName("productTopicCount")
    private int productTopicCount;
    @SerializedName("sortKey")
    private int sortKey;
    @SerializedName("productStatus")
    private int productStatus;

    public String getProductName() {
        return productName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getProductId() {
        return productId;
    }
}

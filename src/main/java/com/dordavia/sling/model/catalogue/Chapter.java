/*
 * A product's chapter, built by its constructor or by Gson under the JSON names shown; only the
 * chapter id is exposed.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/** A chapter of a product, as kept in the chapter table. */
public class Chapter {

    @SerializedName("chapterId")
    private int chapterId;
    @SerializedName("productId")
    private int productId;
    @SerializedName("chapterName")
    private String chapterName;
    @SerializedName("sortKey")
    private int sortKey;

    /**
     * Both ids are ints, so passing the product id first still compiles.
     */
    public Chapter(int chapterId, int productId, String chapterName, int sortKey) {
        this.chapterId = chapterId;
        this.productId = productId;
        this.chapterName = chapterName;
        this.sortKey = sortKey;
    }

    public int getChapterId() {
        return chapterId;
    }
}

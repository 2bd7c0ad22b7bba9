/*
 * Groups one product's chapters from a catalogue topics response. Each chapter is a TrendCategory
 * holding its own topics, so the data nests as response, then product, then chapter, then topic.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.TrendCategory;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Gson-mapped chapters of one product in a catalogue topics response. */
public class ProductChapter {

    @SerializedName("productId")
    private int productId;
    @SerializedName("chapters")
    private ArrayList<TrendCategory> chapters;

    public int getProductId() {
        return productId;
    }

    public ArrayList<TrendCategory> getChapters() {
        return chapters;
    }
}

package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Gson-mapped answer to a catalogue topics request: the chapters and topics of its products. */
public class CatalogueTopicsResponse {

    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("productChapterList")
    private ArrayList<ProductChapter> productChapterList;

    public int getCatalogueId() {
        return catalogueId;
    }

    public ArrayList<ProductChapter> getProductChapterList() {
        return productChapterList;
    }
}

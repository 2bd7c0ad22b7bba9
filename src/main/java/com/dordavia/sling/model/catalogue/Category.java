package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Gson-mapped category; its JSON names are the category table's columns, plus its products. */
public class Category {

    @SerializedName("categoryId")
    private int categoryId;
    @SerializedName("categoryName")
    private String categoryName;
    @SerializedName("categoryDescription")
    private String categoryDescription;
    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("sortKey")
    private int sortKey;
    @SerializedName("products")
    private ArrayList<Product> products;

    public int getCategoryId() {
        return categoryId;
    }

    /** The products sent with the category; null for a category read from the database. */
    public ArrayList<Product> getProducts() {
        return products;
    }

    public String getCategoryName() {
        return categoryName;
    }
}

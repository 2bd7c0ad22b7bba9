package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped link of a plan to a product; its JSON names are the product_plan_mapping table's columns. */
public class ProductPlanMapping {

    @SerializedName("planId")
    private int planId;
    @SerializedName("productId")
    private int productId;
    @SerializedName("isAvailable")
    private boolean isAvailable;
}

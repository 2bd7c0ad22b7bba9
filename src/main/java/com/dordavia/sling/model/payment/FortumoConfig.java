package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

/** Gson-mapped Fortumo payment settings of a plan; its JSON names are the fortumo_config table's columns. */
public class FortumoConfig {

    @SerializedName("fortumoConfigId")
    private int fortumoConfigId;
    @SerializedName("serviceId")
    private String serviceId;
    @SerializedName("appSecret")
    private String appSecret;
    @SerializedName("productName")
    private String productName;
}

/*
 * A purchasable plan as Gson maps it from JSON: prices, validity, session counts, a SKU id,
 * display texts and Fortumo settings. All fields but the Fortumo settings are read-only after
 * mapping. The settings can be attached later through the setter and are tied to the plan by
 * fortumoConfigId.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.payment.FortumoConfig;
import com.google.gson.annotations.SerializedName;

/** Gson-mapped plan; its JSON names are the plan table's columns, plus its Fortumo settings. */
public class Plan {

    @SerializedName("planId")
    private int planId;
    @SerializedName("planName")
    private String planName;
    @SerializedName("planDescription")
    private String planDescription;
    /** Days the plan runs for. */
    @SerializedName("planValidity")
    private int planValidity;
    /**
     * Amounts are doubles, and a JSON field that is absent stays 0, so a plan without
     * promotionalPlanAmount reads 0 there, not null.
     */
    @SerializedName("planAmount")
    private double planAmount;
    @SerializedName("noOfLiveSessions")
    private int noOfLiveSessions;
    @SerializedName("planTypeId")
    private int planTypeId;
    @SerializedName("skuId")
    private String skuId;
    @SerializedName("promotionalPlanAmount")
    private double promotionalPlanAmount;
    @SerializedName("noOfBotSessions")
    private int noOfBotSessions;
    /**
     * Number of the fortumo_config row whose settings belong in fortumoConfig; the two are
     * separate fields, so the object can be null while the id is set.
     */
    @SerializedName("fortumoConfigId")
    private int fortumoConfigId;
    @SerializedName("offer")
    private String offer;
    @SerializedName("summary")
    private String summary;
    @SerializedName("sortKey")
    private int sortKey;
    /** Kept in the fortumo_config table under fortumoConfigId. */
    @SerializedName("fortumoConfig")
    private FortumoConfig fortumoConfig;

    public int getPlanId() {
        return planId;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public int getPlanValidity() {
        return planValidity;
    }

    public double getPlanAmount() {
        return planAmount;
    }

    public int getNoOfLiveSessions() {
        return noOfLiveSessions;
    }

    public int getPlanTypeId() {
        return planTypeId;
    }

    public String getSkuId() {
        return skuId;
    }

    public double getPromotionalPlanAmount() {
        return promotionalPlanAmount;
    }

    public int getFortumoConfigId() {
        return fortumoConfigId;
    }

    public String getOffer() {
        return offer;
    }

    public FortumoConfig getFortumoConfig() {
        return fortumoConfig;
    }

    /**
     * Lets a caller join the plan with its FortumoConfig after mapping, replacing whatever Gson
     * put there.
     */
    public void setFortumoConfig(FortumoConfig fortumoConfig) {
        this.fortumoConfig = fortumoConfig;
    }

    public String getSummary() {
        return summary;
    }
}

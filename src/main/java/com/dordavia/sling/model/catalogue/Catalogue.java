package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** Gson-mapped catalogue; its JSON names are the catalogue table's columns, plus its categories. */
public class Catalogue {

    @SerializedName("catalogueId")
    private int catalogueId;
    @SerializedName("catalogueName")
    private String catalogueName;
    @SerializedName("catalogueDescription")
    private String catalogueDescription;
    @SerializedName("isPremiumCatalogue")
    private boolean isPremiumCatalogue;
    /** 1 when the catalogue is opened with a coupon; its user catalogue then starts locked. */
    @SerializedName("isCoupon")
    private int isCoupon;
    @SerializedName("imageURL")
    private String imageURL;
    @SerializedName("thumbnailURL")
    private String thumbnailURL;
    @SerializedName("logoURL")
    private String logoURL;
    @SerializedName("categoryViewId")
    private int categoryViewId;
    @SerializedName("isAllPaid")
    private boolean isAllPaid;
    @SerializedName("isCatalogueSubscription")
    private boolean isCatalogueSubscription;
    @SerializedName("sortKey")
    private int sortKey;
    @SerializedName("isAutoBotDownload")
    private boolean isAutoBotDownload;
    /** Kept on the device only: set while the catalogue's bot list is still to be fetched. */
    @SerializedName("isBotsFetchListRequired")
    private boolean isBotsFetchListRequired;
    @SerializedName("unlockExpertBotCount")
    private int unlockExpertBotCount = 1;
    @SerializedName("isTranslationEnabled")
    private boolean isTranslationEnabled;
    @SerializedName("isMeaningEnabled")
    private boolean isMeaningEnabled;
    @SerializedName("categories")
    private ArrayList<Category> categories;

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    public boolean isPremiumCatalogue() {
        return isPremiumCatalogue;
    }

    public int getIsCoupon() {
        return isCoupon;
    }

    public boolean isCatalogueSubscription() {
        return isCatalogueSubscription;
    }

    public boolean isAutoBotDownload() {
        return isAutoBotDownload;
    }

    public boolean isBotsFetchListRequired() {
        return isBotsFetchListRequired;
    }

    public int getUnlockExpertBotCount() {
        return unlockExpertBotCount;
    }

    public boolean isTranslationEnabled() {
        return isTranslationEnabled;
    }

    public boolean isMeaningEnabled() {
        return isMeaningEnabled;
    }

    /** The categories sent with the catalogue; null for a catalogue read from the database. */
    public ArrayList<Category> getCategories() {
        return categories;
    }
}

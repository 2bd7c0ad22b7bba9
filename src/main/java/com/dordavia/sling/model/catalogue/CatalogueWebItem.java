/*
 * Settings holder for one catalogue entry that opens a web page or deep link. It carries display
 * flags, a list of group ids allowed to see it, and a time window for counting usages. isEnabled
 * answers the group check, and the window getter never reports 0.
 */
package com.dordavia.sling.model.catalogue;

import java.util.ArrayList;
import java.util.List;

public class CatalogueWebItem {
    private String title;
    private String imageUrl;
    private String webPageUrl;
    private boolean isDeepLink;
    private boolean isToBeShownOnlyOnceInCatalogue;
    private boolean isToBeShownInNavMenuAfterFirstUse;
    // Time period in minutes within which usages are considered a single usage.
    private int timeInMinutesToConsiderSingleUsage = 1;
    /**
     * Starts empty, so isEnabled is false for every group until ids are set. Setting a null list
     * also makes isEnabled false instead of throwing.
     */
    private List<Integer> enabledGroupIds = new ArrayList<>();
    private String navMenuToastMessage;


    //getter setters

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public boolean isDeepLink() {
        return isDeepLink;
    }

    public void setDeepLink(boolean deepLink) {
        isDeepLink = deepLink;
    }

    public boolean isToBeShownOnlyOnceInCatalogue() {
        return isToBeShownOnlyOnceInCatalogue;
    }

    public void setToBeShownOnlyOnceInCatalogue(boolean toBeShownOnlyOnceInCatalogue) {
        isToBeShownOnlyOnceInCatalogue = toBeShownOnlyOnceInCatalogue;
    }

    public boolean isToBeShownInNavMenuAfterFirstUse() {
        return isToBeShownInNavMenuAfterFirstUse;
    }

    public void setToBeShownInNavMenuAfterFirstUse(boolean toBeShownInNavMenuAfterFirstUse) {
        isToBeShownInNavMenuAfterFirstUse = toBeShownInNavMenuAfterFirstUse;
    }


    /**
     * A stored 0 is reported as 1: after setTimeInMinutesToConsiderSingleUsage(0), the getter
     * returns 1. Negative values are returned unchanged.
     */
    public int getTimeInMinutesToConsiderSingleUsage() {
        return timeInMinutesToConsiderSingleUsage == 0 ? 1 : timeInMinutesToConsiderSingleUsage;
    }

    public void setTimeInMinutesToConsiderSingleUsage(int timeInMinutesToConsiderSingleUsage) {
        this.timeInMinutesToConsiderSingleUsage = timeInMinutesToConsiderSingleUsage;
    }

    public String getNavMenuToastMessage() {
        return navMenuToastMessage;
    }

    public void setNavMenuToastMessage(String navMenuToastMessage) {
        this.navMenuToastMessage = navMenuToastMessage;
    }

    public List<Integer> getEnabledGroupIds() {
        return enabledGroupIds;
    }

    public void setEnabledGroupIds(List<Integer> enabledGroupIds) {
        this.enabledGroupIds = enabledGroupIds;
    }

    public boolean isEnabled(int userGroupId) {
        // The int is boxed to Integer, and List.contains compares with equals, so group ids match
        // by value.
        return this.enabledGroupIds != null && this.enabledGroupIds.contains(userGroupId);
    }
}

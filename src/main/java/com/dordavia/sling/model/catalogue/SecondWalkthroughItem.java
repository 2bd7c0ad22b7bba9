package com.dordavia.sling.model.catalogue;

/** A page of the catalogue's walkthrough: its texts, picture and the action it stands for (SFS, PAYMENT, HSW, PROMO_CODE). */
public class SecondWalkthroughItem {

    private String title;
    private String actionText;
    private String subTitle;
    private int imageResId;
    private String type;
    private String offerText;

    public SecondWalkthroughItem(String title, String actionText, String subTitle, int imageResId, String type) {
        this.title = title;
        this.actionText = actionText;
        this.subTitle = subTitle;
        this.imageResId = imageResId;
        this.type = type;
    }

    public void setOfferText(String offerText) {
        this.offerText = offerText;
    }

    public String getTitle() {
        return title;
    }

    public String getActionText() {
        return actionText;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getType() {
        return type;
    }
}

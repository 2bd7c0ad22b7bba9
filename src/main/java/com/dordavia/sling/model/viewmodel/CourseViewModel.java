package com.dordavia.sling.model.viewmodel;

/**
 * A course (product) the user has started, with the number of its topics worked on.
 */
public class CourseViewModel {

    private int productId;
    private String productName;
    private String imageURL;
    private int progress;

    public CourseViewModel(int productId, String productName, String imageURL, int progress) {
        this.productId = productId;
        this.productName = productName;
        this.imageURL = imageURL;
        this.progress = progress;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getProgress() {
        return progress;
    }
}

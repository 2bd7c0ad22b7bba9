package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.livechat.CatalogueController;
import com.dordavia.sling.model.catalogue.Product;

/**
 * A product (course) card of a category row, with the number of its topics the user has worked on.
 * The premium and locked flags the controller passes are not shown on the card.
 */
public class ProductViewModel {

    private Product product;
    private int catalogueId;
    private int categoryId;
    private int progress;

    public ProductViewModel(Product product, int catalogueId, int categoryId, boolean isPremium, boolean isLocked) {
        this.product = product;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        initProductProgress();
    }

    /**
     * Reads the user's progress in this product again.
     */
    public void initProductProgress() {
        progress = CatalogueController.getInstance().getProgressCount(catalogueId, categoryId, getProductId());
    }

    public int getProductId() {
        return product.getProductId();
    }

    public String getProductName() {
        return product.getProductName();
    }

    public String getImageURL() {
        return product.getImageURL();
    }

    public int getProgress() {
        return progress;
    }
}

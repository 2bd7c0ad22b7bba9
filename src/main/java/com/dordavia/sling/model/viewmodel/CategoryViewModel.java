/*
 * Wraps one category for a category row. Id and name are read from the category on each call,
 * while the product list is held here and starts empty.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;

/**
 * A category row of the catalogue screen: its name and its products.
 */
public class CategoryViewModel {

    private Category category;
    private ArrayList<ProductViewModel> products = new ArrayList<>();

    public CategoryViewModel(Category category) {
        this.category = category;
    }

    public int getCategoryId() {
        return category.getCategoryId();
    }

    public String getCategoryName() {
        return category.getCategoryName();
    }

    public ArrayList<ProductViewModel> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<ProductViewModel> products) {
        this.products = products;
    }

    /**
     * Returns false for a null list, which setProducts can store, and for an empty one. A row can
     * therefore be skipped without a separate null check.
     */
    public boolean hasProducts() {
        return products != null && !products.isEmpty();
    }
}

/*
 * Wraps one catalogue for the catalogue screen. Id, name and premium flag are read from the
 * catalogue on each call, while the category list is held here until setCategories replaces it.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.model.catalogue.Catalogue;

import java.util.ArrayList;

/**
 * A catalogue as the catalogue screen shows it, with the categories loaded for it.
 */
public class CatalogueViewModel {

    private Catalogue catalogue;
    /**
     * Starts empty, so a read before any load gets no categories rather than null. setCategories
     * can still store null here.
     */
    private ArrayList<CategoryViewModel> categories = new ArrayList<>();

    public CatalogueViewModel(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    public int getCatalogueId() {
        return catalogue.getCatalogueId();
    }

    public String getCatalogueName() {
        return catalogue.getCatalogueName();
    }

    public boolean isPremium() {
        return catalogue.isPremiumCatalogue();
    }

    public ArrayList<CategoryViewModel> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<CategoryViewModel> categories) {
        this.categories = categories;
    }
}

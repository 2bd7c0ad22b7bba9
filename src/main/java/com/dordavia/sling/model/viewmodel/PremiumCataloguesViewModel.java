/*
 * Holds the premium catalogue view models that one catalogue-list row shows; the list reference is
 * kept as passed.
 */
package com.dordavia.sling.model.viewmodel;

import java.util.ArrayList;

/**
 * The premium catalogues, shown together in one row.
 */
public class PremiumCataloguesViewModel {

    private ArrayList<CatalogueViewModel> catalogues;

    public PremiumCataloguesViewModel(ArrayList<CatalogueViewModel> catalogues) {
        this.catalogues = catalogues;
    }

    public ArrayList<CatalogueViewModel> getCatalogues() {
        return catalogues;
    }
}

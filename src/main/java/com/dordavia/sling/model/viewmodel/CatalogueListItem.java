package com.dordavia.sling.model.viewmodel;

/**
 * A row of the catalogue list: its type and what it shows. Types: 2 premium catalogues
 * ({@link PremiumCataloguesViewModel}), 3 category ({@link CategoryViewModel}), 7 active courses
 * ({@link ActiveCourseViewModel}), 8 web item (CatalogueWebItem), 9 walkthrough (no view model; the
 * adapter holds the walkthrough items).
 */
public class CatalogueListItem {

    private int itemType;
    private Object viewModel;

    public CatalogueListItem(int itemType, Object viewModel) {
        this.itemType = itemType;
        this.viewModel = viewModel;
    }

    public int getItemType() {
        return itemType;
    }

    public Object getViewModel() {
        return viewModel;
    }
}

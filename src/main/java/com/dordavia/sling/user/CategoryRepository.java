package com.dordavia.sling.user;

import com.dordavia.sling.model.catalogue.Category;

import java.util.ArrayList;
import java.util.List;

/** The categories of the catalogues, in the category table. */
public class CategoryRepository {

    private static final CategoryRepository instance = new CategoryRepository();

    public static CategoryRepository getInstance() {
        return instance;
    }

    public ArrayList<Category> getCategories(int catalogueId) {
        return Rows.query(Category.class, "SELECT * FROM category WHERE catalogueId = ? ORDER BY sortKey, categoryId",
                catalogueId);
    }

    public Category getCategory(int categoryId) {
        return Rows.first(Category.class, "SELECT * FROM category WHERE categoryId = ?", categoryId);
    }

    /** The catalogue's categories become these: categories it no longer has are removed. */
    public void saveCategories(List<Category> categories, int catalogueId) {
        Rows.replaceAll("category", "catalogueId", catalogueId, categories);
    }
}

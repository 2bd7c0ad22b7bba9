package com.dordavia.sling.user;

import android.content.ContentValues;

import com.dordavia.sling.database.MasterDatabase;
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
        MasterDatabase database = MasterDatabase.getInstance();
        database.beginTransaction();
        try {
            database.delete2("category", "catalogueId = ?", new String[] {String.valueOf(catalogueId)});
            for (Category category : categories) {
                ContentValues values = Rows.values("category", category);
                values.put("catalogueId", catalogueId);
                database.replace2("category", null, values);
            }
        } finally {
            database.endTransaction();
        }
    }
}

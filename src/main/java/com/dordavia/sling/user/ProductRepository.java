package com.dordavia.sling.user;

import android.content.ContentValues;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.model.catalogue.Product;

import java.util.ArrayList;
import java.util.List;

/** The products (courses) of the categories, in the product table. */
public class ProductRepository {

    private static final ProductRepository instance = new ProductRepository();

    public static ProductRepository getInstance() {
        return instance;
    }

    public Product getProduct(int productId) {
        return Rows.first(Product.class, "SELECT * FROM product WHERE productId = ?", productId);
    }

    public ArrayList<Product> getProductsByCategory(int categoryId) {
        return Rows.query(Product.class, "SELECT * FROM product WHERE categoryId = ? ORDER BY sortKey, productId",
                categoryId);
    }

    /** The category's products become these: products it no longer has are removed. */
    public void saveProducts(List<Product> products, int categoryId) {
        MasterDatabase database = MasterDatabase.getInstance();
        database.beginTransaction();
        try {
            database.delete2("product", "categoryId = ?", new String[] {String.valueOf(categoryId)});
            for (Product product : products) {
                ContentValues values = Rows.values("product", product);
                values.put("categoryId", categoryId);
                database.replace2("product", null, values);
            }
        } finally {
            database.endTransaction();
        }
    }
}

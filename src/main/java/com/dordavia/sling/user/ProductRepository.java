package com.dordavia.sling.user;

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
        Rows.replaceAll("product", "categoryId", categoryId, products);
    }
}

/*
 * Looks up the product_plan_mapping rows for one plan and returns them as ProductPlanMapping
 * models through Rows; a plan id with no rows gives an empty list.
 */
package com.dordavia.sling.user;

import com.dordavia.sling.model.catalogue.ProductPlanMapping;

import java.util.ArrayList;

/** Which plans are offered for which products, in the product_plan_mapping table. */
public class ProductPlanRepository {

    private static final ProductPlanRepository instance = new ProductPlanRepository();

    public static ProductPlanRepository getInstance() {
        return instance;
    }

    public ArrayList<ProductPlanMapping> getMappings(int planId) {
        return Rows.query(ProductPlanMapping.class, "SELECT * FROM product_plan_mapping WHERE planId = ?", planId);
    }
}

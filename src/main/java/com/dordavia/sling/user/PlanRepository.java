package com.dordavia.sling.user;

import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.payment.FortumoConfig;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;

import java.util.ArrayList;

/** The plans in the plan table, with their Fortumo settings (fortumo_config) and products (product_plan_mapping). */
public class PlanRepository {

    private static final PlanRepository instance = new PlanRepository();

    public static PlanRepository getInstance() {
        return instance;
    }

    public ArrayList<Plan> getAllPlans() {
        return plans("SELECT * FROM plan ORDER BY sortKey, planId");
    }

    /** The plans for the plans screen, by sort key in the order given ("ASC" or "DESC"). */
    public ArrayList<PlanItemViewModel> getPlans(String order) {
        String direction = "DESC".equalsIgnoreCase(order) ? "DESC" : "ASC";
        ArrayList<PlanItemViewModel> items = new ArrayList<>();
        for (Plan plan : plans("SELECT * FROM plan ORDER BY sortKey " + direction + ", planId " + direction)) {
            items.add(new PlanItemViewModel(plan));
        }
        return items;
    }

    /** The plan with the id, if it is offered for a product of the catalogue. */
    public ArrayList<Plan> getPlansByIds(int planId, int catalogueId) {
        return plans("SELECT * FROM plan WHERE planId = ? AND planId IN (SELECT m.planId FROM product_plan_mapping m"
                + " JOIN product p ON p.productId = m.productId JOIN category c ON c.categoryId = p.categoryId"
                + " WHERE c.catalogueId = ?)", planId, catalogueId);
    }

    public ArrayList<Plan> getPlansByProduct(int productId) {
        return plans("SELECT * FROM plan WHERE planId IN (SELECT planId FROM product_plan_mapping WHERE productId = ?)"
                + " ORDER BY sortKey, planId", productId);
    }

    private ArrayList<Plan> plans(String sql, Object... args) {
        ArrayList<Plan> plans = Rows.query(Plan.class, sql, args);
        for (Plan plan : plans) {
            plan.setFortumoConfig(Rows.first(FortumoConfig.class,
                    "SELECT * FROM fortumo_config WHERE fortumoConfigId = ?", plan.getFortumoConfigId()));
        }
        return plans;
    }
}

package com.dordavia.sling.user;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.shared.core.logging.Logger;

/**
 * Version 15: plans are listed by sortKey, and mappings say whether a plan is offered for a product
 * (isAvailable). Stored plans are sorted by price, and stored mappings were all offered.
 */
public final class PlanMigration {

    private PlanMigration() {
    }

    public static void migrate(SQLiteDatabase db) {
        addColumn(db, "plan", "sortKey");
        addColumn(db, "product_plan_mapping", "isAvailable");
        db.execSQL("UPDATE plan SET sortKey = (SELECT COUNT(*) FROM plan p WHERE p.planAmount < plan.planAmount"
                + " OR (p.planAmount = plan.planAmount AND p.planId < plan.planId))");
        db.execSQL("UPDATE product_plan_mapping SET isAvailable = 1");
    }

    private static void addColumn(SQLiteDatabase db, String table, String column) {
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " INTEGER DEFAULT 0");
        } catch (SQLException e) {
            Logger.log(Log.DEBUG, "PlanMigration", column + " already there : " + e.getMessage());
        }
    }
}

package com.dordavia.sling.user;

import android.database.sqlite.SQLiteDatabase;

/**
 * Version 15: progress is kept per product (user_product_progress); products without a row get
 * one with the number of their topics the user has worked on (device_progress_tracker_response).
 */
public final class ProgressMigration {

    private ProgressMigration() {
    }

    public static void migrate(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO user_product_progress (userName, productId, categoryId, catalogueId, progress)"
                + " SELECT userName, productId, categoryId, catalogueId, COUNT(DISTINCT topicId)"
                + " FROM device_progress_tracker_response GROUP BY userName, productId, categoryId, catalogueId");
    }
}

package com.dordavia.sling.user;

import android.database.sqlite.SQLiteDatabase;

/**
 * Version 15 rebuilds user_plan_subscription empty (the plans refresh fetches it again): until
 * then, the catalogues of subscriptions not yet expired stay unlocked for their users.
 */
public final class SubscriptionMigration {

    private SubscriptionMigration() {
    }

    public static void migrate(SQLiteDatabase db) {
        db.execSQL("INSERT OR REPLACE INTO user_catalogue (userName, catalogueId, isCatalogueLocked)"
                + " SELECT DISTINCT userName, catalogueId, 0 FROM user_plan_subscription"
                + " WHERE catalogueId IS NOT NULL AND subscriptionExipryTs > ?",
                new Object[] {System.currentTimeMillis()});
    }
}

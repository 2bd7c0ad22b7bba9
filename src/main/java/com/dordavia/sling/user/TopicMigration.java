package com.dordavia.sling.user;

import android.database.sqlite.SQLiteDatabase;

/** Version 14: topics lead to an expert (isExpertEnabled), except the separators between them. */
public final class TopicMigration {

    private TopicMigration() {
    }

    public static void migrate(SQLiteDatabase db) {
        db.execSQL("UPDATE topic SET isExpertEnabled = 0 WHERE isSeparator = 1");
    }
}

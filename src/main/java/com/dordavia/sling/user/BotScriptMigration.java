package com.dordavia.sling.user;

import android.database.sqlite.SQLiteDatabase;

/** Version 10: a script is known by its file name, extension included (basics becomes basics.json). */
public final class BotScriptMigration {

    private BotScriptMigration() {
    }

    public static void migrate(SQLiteDatabase db) {
        db.execSQL("UPDATE user_bot_script SET scriptName = scriptName || '.json' WHERE scriptName NOT LIKE '%.json'");
        db.execSQL("UPDATE downloaded_bot_scripts SET scriptName = scriptName || '.json'"
                + " WHERE scriptName NOT LIKE '%.json'");
    }
}

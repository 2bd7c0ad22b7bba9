package com.dordavia.sling.user;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.shared.core.logging.Logger;

/** Version 3: reports carry their right answers on a scale of 0 to 10 (rightCountNormalized). */
public final class ReportsMigration {

    private ReportsMigration() {
    }

    public static void migrate(SQLiteDatabase db) {
        try {
            // If the column already exists, the ALTER fails; the error is only logged, so the
            // update still runs and the migration can be run again.
            db.execSQL("ALTER TABLE user_reports ADD COLUMN rightCountNormalized REAL DEFAULT 0");
        } catch (SQLException e) {
            Logger.log(Log.DEBUG, "ReportsMigration", "rightCountNormalized already there : " + e.getMessage());
        }
        // For 3 right and 1 wrong, 10.0 * 3 / 4 = 7.5; the 10.0 keeps the division real, and
        // reports with no answers keep 0.
        db.execSQL("UPDATE user_reports SET rightCountNormalized = 10.0 * rightCount / (rightCount + wrongCount)"
                + " WHERE rightCount + wrongCount > 0");
    }
}

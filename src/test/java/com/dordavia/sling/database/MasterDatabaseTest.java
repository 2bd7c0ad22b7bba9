/*
 * Checks the master database three ways: a fresh database, an old version-1 file upgraded to
 * version 18, and an upgrade where one step fails. It also opens the database with a directory
 * sitting where the file should be. Each open builds a new MasterDatabase through its private
 * constructor, so the test works on its own file. The upgrade tests write the old schema straight
 * into the file with SQLiteDatabase and set its version to 1 before opening. They then run the
 * main looper six seconds ahead and read single cells back with SQL.
 */
package com.dordavia.sling.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.util.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MasterDatabaseTest {

    /** A MasterDatabase over this test's database file (the singleton may belong to an earlier test). */
    private static SQLiteDatabase open() throws Exception {
        // The private constructor is made accessible and called, so a new instance opens this
        // test's file.
        Constructor<MasterDatabase> constructor = MasterDatabase.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance().getDatabase();
    }

    private static String cell(SQLiteDatabase db, String sql) {
        // The first column of the first row is read as text, so a COUNT comes back as "25". No row
        // gives null.
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closing in finally releases the cursor even if reading the cell throws.
            cursor.close();
        }
    }

    @Test
    public void aFreshDatabaseHasTheSchemaAndTheCountries() throws Exception {
        SQLiteDatabase db = open();

        // A fresh file is expected to be at the current schema version, 18.
        assertEquals(18, db.getVersion());
        // SQLite's own tables have "sqlite" in their names and Android adds android_metadata, so
        // only the app's 25 tables are counted.
        assertEquals("25", cell(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name NOT LIKE '%sqlite%'"
                + " AND name != 'android_metadata'"));
        assertEquals("+91", cell(db, "SELECT callingCode FROM country WHERE isoCode = 'IN'"));
        assertEquals("4", cell(db, "SELECT COUNT(*) FROM country"));
        // The country list that LoginController gives starts with India.
        assertEquals("IN", LoginController.getInstance().getCountries().get(0).getISOCode());
        db.close();
    }

    @Test
    public void anOlderDatabaseIsUpgradedKeepingItsRows() throws Exception {
        File file = UtterApp.appContext.getDatabasePath("conversity.db");
        // The databases directory may not exist yet in a fresh sandbox, and openOrCreateDatabase
        // would fail without it.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : new String[] {
                "CREATE TABLE catalogue (catalogueId INTEGER PRIMARY KEY, catalogueName TEXT, isPremiumCatalogue INTEGER, sortKey INTEGER)",
                "INSERT INTO catalogue VALUES (1, 'Old', 1, 0)",
                "CREATE TABLE bot_chat_conversation (_uniqueRowId integer primary key autoincrement, fileId TEXT, sessionId INTEGER, score INTEGER)",
                "INSERT INTO bot_chat_conversation (fileId, score) VALUES ('basics', 2), ('basics', 3)",
                "CREATE TABLE user_bot_script (_id integer primary key autoincrement, sessionId INTEGER, userName TEXT, scriptName TEXT, topicId INTEGER)",
                "INSERT INTO user_bot_script (sessionId, userName, scriptName, topicId) VALUES (7, 'ann', 'basics', 5)",
                "CREATE TABLE user_reports (userName TEXT, sessionId long, rightCount INTEGER, wrongCount INTEGER)",
                "INSERT INTO user_reports VALUES ('ann', 7, 3, 1)",
                "CREATE TABLE topic (trendId INTEGER PRIMARY KEY, isSeparator INTEGER, chapterId INTEGER)",
                "INSERT INTO topic VALUES (5, 0, 1), (6, 1, 1)",
                "CREATE TABLE plan (planId INTEGER PRIMARY KEY, planAmount REAL)",
                "INSERT INTO plan VALUES (1, 499), (2, 199)",
                "CREATE TABLE product_plan_mapping (planId INTEGER, productId INTEGER, UNIQUE (productId, planId))",
                "INSERT INTO product_plan_mapping VALUES (1, 10)",
                "CREATE TABLE user_plan_subscription (userName TEXT, planId INTEGER, subscriptionExipryTs long, catalogueId INTEGER)",
                "INSERT INTO user_plan_subscription VALUES ('ann', 1, " + (System.currentTimeMillis() + 86400000L) + ", 1),"
                        + " ('ann', 2, 1000, 2)",
                "CREATE TABLE user_product_progress (userName TEXT, productId INTEGER, categoryId INTEGER, catalogueId INTEGER,"
                        + " progress INTEGER, UNIQUE (userName, productId, categoryId, catalogueId))",
                "CREATE TABLE device_progress_tracker_response (userName TEXT, topicId INTEGER, catalogueId INTEGER,"
                        + " categoryId INTEGER, productId INTEGER)",
                "INSERT INTO device_progress_tracker_response VALUES ('ann', 5, 1, 2, 10), ('ann', 6, 1, 2, 10)",
                "CREATE TABLE user (userName TEXT)",
                "INSERT INTO user VALUES ('ann')",
                "CREATE TABLE country (isoCode char(2) PRIMARY KEY NOT NULL, name TEXT NOT NULL, callingCode TEXT NOT NULL,"
                        + " mobileNumberFormat TEXT, currencySymbol TEXT NOT NULL)",
                "INSERT INTO country VALUES ('IN', 'India', '+91', '[6-9][0-9]{9}', 'Rs'), ('US', 'United States', '+1', NULL, '$')"}) {
            old.execSQL(sql);
        }
        // Version 1 makes the next open run every upgrade step from 1 to 18 on these rows.
        old.setVersion(1);
        old.close();
        // A signed-in user with a contact number, which the version-18 step reads; see the last
        // three checks.
        PreferenceStore.getInstance().putBoolean("USER_LOGGED_IN", true);
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "ann");
        PreferenceStore.getInstance().putString("USER_CONTACT_NO", "9876543210");

        SQLiteDatabase db = open();
        // Moves the main looper's clock six seconds ahead and runs every task due by then before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(18, db.getVersion());
        // The old row keeps its name and premium flag; the new columns come in as 1 and 0.
        assertEquals("Old|1|1|0", cell(db, "SELECT catalogueName || '|' || isPremiumCatalogue || '|' || unlockExpertBotCount"
                + " || '|' || isAutoBotDownload FROM catalogue"));
        // Both chat rows had no session and now carry 7, the session of the script row with the
        // same name.
        assertEquals("7|7", cell(db, "SELECT group_concat(sessionId, '|') FROM bot_chat_conversation"));
        // The two chat scores, 2 and 3, give 5 for session 7.
        assertEquals("5", cell(db, "SELECT score FROM bot_script_scores WHERE sessionId = 7"));
        assertEquals("basics.json", cell(db, "SELECT scriptName FROM user_bot_script"));
        // The expected 7.5 equals 3 right out of 4 answers on a scale of ten.
        assertEquals("7.5", cell(db, "SELECT rightCountNormalized FROM user_reports"));
        // Topic 5, not a separator, gets 1; topic 6, a separator, gets 0.
        assertEquals("1|0", cell(db, "SELECT group_concat(isExpertEnabled, '|') FROM topic"));
        assertEquals("1|0", cell(db, "SELECT group_concat(sortKey, '|') FROM plan"));
        // The mapping's single row joined with plan 2. IFNULL is needed because || with NULL gives
        // NULL in SQLite, which would make cell return null.
        assertEquals("1|", cell(db, "SELECT isAvailable || '|' || IFNULL(summary, '') FROM product_plan_mapping, plan WHERE plan.planId = 2"));
        // The progress table was created empty. It now holds 2, matching the two tracker rows for
        // ann, product 10, category 2 and catalogue 1.
        assertEquals("2|0", cell(db, "SELECT progress || '|' || timeStamp FROM user_product_progress"));
        // Only catalogue 1, whose subscription had not yet expired, appears, unlocked; the plan
        // expiring at 1000 ms gives no row.
        assertEquals("1:0", cell(db, "SELECT group_concat(catalogueId || ':' || isCatalogueLocked) FROM user_catalogue"));
        assertEquals("0", cell(db, "SELECT COUNT(*) FROM user_plan_subscription"));
        // Since || with NULL yields NULL, "ann|" shows the new bpUniqueId holds an empty string
        // rather than NULL.
        assertEquals("ann|", cell(db, "SELECT userName || '|' || bpUniqueId FROM user"));
        // COUNT of a column counts only non-null values, so 0 means no row sets isPaidUserEver.
        assertEquals("0", cell(db, "SELECT COUNT(isPaidUserEver) FROM user_prefs"));
        // The two old countries are kept and two are added. The inner ORDER BY fixes the order
        // group_concat joins them in.
        assertEquals("AE GB IN US", cell(db, "SELECT group_concat(isoCode, ' ') FROM (SELECT isoCode FROM country ORDER BY isoCode)"));
        // The old currency symbol of an existing row is kept as it was.
        assertEquals("Rs", cell(db, "SELECT currencySymbol FROM country WHERE isoCode = 'IN'"));
        // Version 18 carries the contact number over as the login and then signs out.
        assertEquals("otp_phone_number", LoginController.getInstance().getLoginMethod());
        // The login id is the stored contact number.
        assertEquals("9876543210", LoginController.getInstance().getLoginId());
        // The default of true makes sure the check only passes when the flag was really written as
        // false.
        assertFalse(PreferenceStore.getInstance().getBoolean("USER_LOGGED_IN", true));
        db.close();
    }

    @Test
    public void aFailedChatStepLeavesTheRestOfTheUpgrade() throws Exception {
        File file = UtterApp.appContext.getDatabasePath("conversity.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A chat table from before sessions: the version-2 step can't fill in what it lacks.
        old.execSQL("CREATE TABLE bot_chat_conversation (_uniqueRowId integer primary key autoincrement, fileId TEXT)");
        old.execSQL("CREATE TABLE catalogue (catalogueId INTEGER PRIMARY KEY, catalogueName TEXT)");
        old.execSQL("INSERT INTO catalogue VALUES (1, 'Old')");
        old.setVersion(1);
        old.close();

        // The version-2 step fails on this table, yet opening must not throw.
        SQLiteDatabase db = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(18, db.getVersion());
        // A later step still adds unlockExpertBotCount, as 1, to the row.
        assertEquals("Old|1", cell(db, "SELECT catalogueName || '|' || unlockExpertBotCount FROM catalogue"));
        db.close();
    }

    @Test
    public void aDatabaseThatCannotBeCopiedFromTheAssetsLeavesTheClassUsable() throws Exception {
        // databaseDirectory is static, which is why it is read with a null receiver.
        Field directory = MasterDatabase.class.getDeclaredField("databaseDirectory");
        directory.setAccessible(true);
        // A folder where the database file goes: the copy from the assets fails.
        File inTheWay = new File((String) directory.get(null), "conversity.db");
        // Any earlier file there is removed first, so mkdirs can make a directory in its place.
        inTheWay.delete();
        inTheWay.mkdirs();
        try {
            // The test passes as long as open() returns without throwing.
            open();
        } finally {
            // File.delete removes only an empty directory, which mkdirs just made, so later tests
            // can create the file again.
            inTheWay.delete();
        }
    }
}

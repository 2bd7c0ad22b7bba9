/*
 * Keeps one shared SQLite database for the app and wraps access to it. Class loading builds the
 * single instance, which checks for an openable database file under the app data's databases
 * directory, copies a bundled asset there if none opens, and then opens the database writable
 * through DatabaseHelper. The helper's onCreate builds every table with IF NOT EXISTS and seeds
 * countries from a raw script. Its onUpgrade re-runs onCreate, then applies the steps for each
 * version passed through, and posts follow-up work to a UiHandler with delays. Callers share the
 * one database field through wrapper methods that catch exceptions and return -1 or null, except
 * rawQuery, which lets them through.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.shared.core.logging.Logger;
import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.PlanManager;
import com.dordavia.sling.user.PlanMigration;
import com.dordavia.sling.user.SubscriptionMigration;
import com.dordavia.sling.user.BotScriptMigration;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.user.TopicMigration;
import com.dordavia.sling.user.BotChatMigration;
import com.dordavia.sling.user.ProgressMigration;
import com.dordavia.sling.user.ReportsMigration;
import com.dordavia.sling.util.PrefKeys;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.TaskScheduler;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.ToastUtils;
import com.dordavia.sling.util.UiHandler;
import com.dordavia.sling.util.BotPaths;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.AudioFileCleaner;
import com.dordavia.sling.util.PermissionChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Database manager
 */
public class MasterDatabase {

	/**
	 * File version of database.
	 */

	private static final int databaseVersion = UtterApp.getDatabaseVersion();

	/**
	 * Directory where the database file is created.
	 */
	private static final String databaseDirectory = UtterApp.appDataPath + File.separator + "databases" + File.separator;

	/**
	 * Database handler
	 */
	private SQLiteDatabase database;

	/**
	 * Database helper which is responsible of initializing the database.
	 */
	private DatabaseHelper helper;

	/**
	 * The context used to initialize the handler.
	 */
	private Context context;

	/**
	 * Instance of {@code MasterDatabase}.
	 */
	private static final MasterDatabase instance = new MasterDatabase();

	/**
	 * Returns an instance of {@code MasterDatabase}.
	 *
	 * @return instance of {@code MasterDatabase}
	 */
	public static MasterDatabase getInstance() {
		// The instance is built in the static initializer, so the first use of this class opens,
		// creates or upgrades the database on the calling thread, and every caller shares this
		// object and its database field.
		return instance;
	}

	/**
	 * Private constructor.
	 */
	private MasterDatabase() {
		// The version and directory fields are declared above the instance, so they already hold
		// their values when this runs. UtterApp.appContext must be set by then, because init
		// stores it and the asset copy reads assets through it.
		init(UtterApp.appContext);
	}

	/**
	 * Initializes the database.
	 *
	 * @param context
	 *            The context used to initialize the database helper.
	 */
	private void init(final Context context) {
		// Stored for copyDatabaseFromAssets, which opens the bundled asset through this context.
		this.context = context;
		try {
			try {
				// A failed asset copy is logged here; the helper below then creates the database
				// itself.
				ensureDatabaseExists();
			} catch (IOException e) {
				e.printStackTrace();
				Logger.log(Log.ERROR, "MasterDatabase", "IOException in initializing DB : " + e.getMessage());
			}
			// The helper is built whether or not the copy worked, and it is given databaseVersion.
			// A file whose stored version is lower is upgraded when opened, and a file with no
			// tables goes through onCreate.
			this.helper = new DatabaseHelper(this.context, "conversity.db");
			// The open happens inside the constructor, so onCreate or onUpgrade run here. If they
			// throw, the catches below log it and database stays null. The wrappers then return -1
			// or null from their own catch blocks, and rawQuery throws to its caller.
			openDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
			Logger.log(Log.ERROR, "MasterDatabase", "SQLException in initializing DB : " + e.getMessage());
		} catch (Exception e) {
			Logger.log(Log.ERROR, "MasterDatabase", "Exception in initializing DB : "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether the database exists, if not copy the database from asset
	 * folder.
	 *
	 * @throws IOException
	 */
	public void ensureDatabaseExists() throws IOException {
		// A file that exists but SQLite cannot open read-only counts as missing too, so the asset
		// copy overwrites it.
		if (!doesDatabaseExist()) {
			try {
				copyDatabaseFromAssets();
			} catch (IOException e) {
				Logger.log(Log.ERROR, "MasterDatabase", "Exception in checkdb : " + e.getMessage());
				// Rethrown after logging so init sees the failure. init logs it again and still
				// goes on to build the helper.
				throw e;
			}
		}
	}

	/**
	 * Returns whether the database exists or not.
	 *
	 * @return {@code true} if database exists, {@code false} if database doesn't
	 *         exist.
	 */
	private boolean doesDatabaseExist() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = databaseDirectory + "conversity.db";
			File f = new File(myPath);
			// No file, or a directory at that path, skips the open. checkDB then stays null and
			// the method returns false.
			if (f.exists() && !f.isDirectory()) {
				// The read-only open is the real test. A file SQLite rejects throws
				// SQLiteException, which is caught below and reported as a missing database.
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			}
		} catch (SQLiteException e) {
			Logger.log(Log.ERROR, "MasterDatabase", "database does't exist yet. : ");
		}

		if (checkDB != null) {
			// The probe connection is closed at once, because only whether it opened matters.
			checkDB.close();
		}

		return checkDB != null;
	}

	/**
	 * Copies the database from asset folder.
	 *
	 * @throws IOException
	 */
	private void copyDatabaseFromAssets() throws IOException {
		// Reads the asset whose name ToastUtils.getAssetName returns for conversity.db. The stream
		// is closed in the finally block below even when the output cannot be opened.
		InputStream myInput = this.context.getAssets().open(
                ToastUtils.getAssetName("conversity.db"));
		String outFileName = databaseDirectory + "conversity.db";
		File outFile = new File(outFileName);
		// Parent directories are made only when the target is absent, so FileOutputStream can
		// create it. An existing file is truncated and overwritten by the copy.
		if (!outFile.exists()) {
			outFile.getParentFile().mkdirs();
		}
		OutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			int length;
			// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream. For
			// example, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			// Both streams are closed whether the copy finished or threw partway.
			if (myOutput != null) {
				myOutput.close();
			}
			myInput.close();
		}
	}

	/**
	 * Opens the database.
	 */
	public void openDatabase() {
		// getWritableDatabase creates or upgrades the file on its first call, running
		// DatabaseHelper.onCreate or onUpgrade. Later calls return the connection the helper
		// already holds, so calling openDatabase again only refreshes the field.
		database = helper.getWritableDatabase();
		Logger.log(Log.INFO, "MasterDatabase", "Version"+database.getVersion());
	}

	/**
	 * Begins the transaction.
	 */
	public void beginTransaction() {
		// Pair every call with endTransaction below. The work done between the two commits or
		// rolls back as one unit.
		database.beginTransaction();
	}

	/**
	 * Ends the transaction.
	 */
	public void endTransaction() {
		try {
			// The transaction is always marked successful before it ends, so the work done since
			// beginTransaction commits. If marking throws, the trace is printed and the finally
			// block still ends the transaction, which then rolls back because it was never marked.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally so the transaction is closed on every path, even when marking it
			// threw.
			database.endTransaction();
		}
	}

	/**
	 * Returns the database instance.
	 */
	public SQLiteDatabase getDatabase() {
		// Null if opening failed in init. Every wrapper except rawQuery reads the database through
		// this getter.
		return database;
	}

	/**
	 * Creates the bot package table, adds the catalogue columns and moves the
	 * bot scripts to the bots directory.
	 *
	 * @param db
	 *            sqlitedatabase
	 */
	private static void createTables(SQLiteDatabase db) {

        // The same statement appears in onCreate, and onUpgrade runs onCreate before step 15 calls
        // this. IF NOT EXISTS therefore makes it a no-op by the time it runs here.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_package ( _id integer primary key autoincrement  , downloadID INTEGER  DEFAULT -1 , packageName TEXT  , downloadState TEXT  , reDownloadRequired INTEGER  , fileType INTEGER );");
        // On an older catalogue table that onCreate left as it was, these add the columns with
        // default 0. Where a column already exists, SQLite rejects the ALTER and addColumn only
        // logs it.
        addColumn(db, "catalogue", "isAutoBotDownload", " INTEGER ", "0");
        addColumn(db, "catalogue", "isBotsFetchListRequired", " INTEGER ", "0");

        // Every entry of the scripts directory under the base directory is moved into the bots
        // directory under the same file name. The moves are file renames, so they are not part of
        // any database transaction.
        final String scriptsDir = FileUtils.getBaseDirectory() + File.separator + "scripts";
		final File directory = new File(scriptsDir);
		final String botsDirectory = BotPaths.getBotsDirectory();
        final File bots = new File(botsDirectory);
        // The target is created before the loop so each rename has a parent directory. mkdirs does
        // nothing when it already exists.
        bots.mkdirs();
		if (directory.exists() && directory.isDirectory()) {
			for (final File f : directory.listFiles()) {
				final String destPath = BotPaths.getBotPath(f.getName());
				final File sourceFile = new File(scriptsDir + File.separator + f.getName());
				final File destFile = new File(destPath);
				// The boolean result of renameTo is not checked, so an entry that cannot be
				// renamed stays in scripts with no log entry.
				sourceFile.renameTo(destFile);
			}
		}

	}

	/**
	 * Insert While handling database writes
	 *
	 * @param table
	 *            table name
	 * @param nullColumnHack
	 *            any null column hack
	 * @param values
	 *            insert contents
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		// SQLiteDatabase.insert also returns -1 on failure, so callers get -1 whether the insert
		// failed or threw. On success they get the new row id.
		long returnValue = -1;
		try {
			returnValue = getDatabase().insert(table, null, values);
			afterWrite();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			afterWrite();
		}
		return returnValue;
	}

	/**
	 * Replace While handling database writes
	 *
	 * @param table
	 *            table name
	 * @param nullColumnHack
	 *            any null column hack
	 * @param values
	 *            replace contents
	 */
	public long replace(String table, String nullColumnHack, ContentValues values) {
		long returnValue = -1;
		try {
			// replace inserts the row and, when it clashes on a primary or unique key, first
			// deletes the clashing row. It returns the new row id, or -1 on failure.
			returnValue = getDatabase().replace(table, null, values);
			afterWrite();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			afterWrite();
		}
		return returnValue;
	}

	/**
	 * update rows of database
	 *
	 * @param table
	 *            table name
	 * @param nullColumnHack
	 *            any null column hack
	 * @param values
	 *            update contents
	 * @param whereClause
	 *            where clause
	 */
	public long update(String table, String nullColumnHack, ContentValues values, String whereClause) {
		// On success this holds the count of rows changed, widened to long. It stays -1 if the
		// update throws.
		long returnValue = -1;
		try {
			// No where arguments are bound, so any values must be written into whereClause itself.
			// A null whereClause updates every row of the table.
			returnValue = getDatabase().update(table, values, whereClause, null);
			afterWrite();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			afterWrite();
		}
		return returnValue;
	}

	/**
	 * delete row(s) of database
	 *
	 * @param table
	 *            table name
	 * @param whereClause
	 *            where clause
	 * @param whereArgs
	 *            where args
	 */
	public long delete(String table, String whereClause, String[] whereArgs) {
		// Stays -1 only when the delete throws. Otherwise it holds what SQLiteDatabase.delete
		// returns.
		long returnValue = -1;
		try {
			// A null whereClause removes every row of the table.
			returnValue = getDatabase().delete(table, whereClause, whereArgs);
			afterWrite();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			afterWrite();
		}
		return returnValue;
	}

	/**
	 * Query database table
	 *
	 * @param table
	 *            table name
	 * @param columns
	 *            columns
	 */
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		// Null is returned when the query throws, so callers must check for null. A cursor
		// returned here belongs to the caller, who must close it.
		Cursor cursor = null;
		try {
			// limit is text, as SQLiteDatabase.query expects it. For example "10", or "5,10" for
			// ten rows after skipping five.
			cursor = getDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
					limit);
			afterWrite();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			afterWrite();
		}
		return cursor;

	}

    /**
     * Same as update, but it binds whereArgs to ? placeholders, and afterWrite runs only once, in
     * finally.
     */
    public long updateRows(String table, ContentValues values, String whereClause, String whereArgs[]) {
        // -1 only when update throws. Otherwise it is the number of rows changed, which can be 0.
        long returnValue = -1;
        try {
            // Each ? in whereClause is bound in order to the matching whereArgs entry. For
            // example, "userName = ? AND topicId = ?" with {"a", "7"} binds "a" and then "7".
            returnValue = getDatabase().update(table, values, whereClause,whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            afterWrite();
        }
        return returnValue;
    }

	/**
	 * Raw query of database tables
	 *
	 * @param sql
	 *            SQL query
	 * @param selectionArgs
	 *            selection arguments
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// This reads the field directly, with no try,
		// so exceptions reach the caller.
		return database.rawQuery(sql, selectionArgs);
	}

	/**
	 * execute SQL statement
	 *
	 * @param query
	 *            Query to be executed on database
	 */
	public boolean execQuery(String query) {
		// Stays false when execSQL throws. The message is logged and not rethrown, so this boolean
		// is the caller's only sign of failure.
		boolean isSuccess = false;
		try {
			// For one statement that returns no rows, such as CREATE, ALTER, UPDATE or DROP.
			getDatabase().execSQL(query);
			isSuccess = true;
		} catch (Exception e) {
			Logger.log(Log.ERROR, "MasterDatabase", "MasterDatabase.execQuery :" + e.getMessage());
		}
		return isSuccess;
	}

	/**
	 * To add column
	 *
	 * @param db
	 *            - The database
	 * @param tableName
	 *            - Name of the table to be altered
	 * @param column
	 *            column name
	 * @param dataType
	 *            - The datatype of the column to be added
	 * @param defaultValue
	 *            The default value to be added for this column
	 */
	private static void addColumn(SQLiteDatabase db, String tableName, String column, String dataType,
			String defaultValue) {
		try {
			// For the call (plan, sortKey, " INTEGER ", "0") this builds ALTER TABLE plan ADD
			// COLUMN sortKey  INTEGER  DEFAULT '0'. A non-null default is always quoted, and a
			// null one yields DEFAULT null.
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + dataType + " " + "DEFAULT "
					+ (defaultValue != null ? ("'" + defaultValue + "'") : defaultValue));
		} catch (Exception e) {
			// A failure, such as the column already existing, is only logged. Because of that,
			// upgrade steps can call addColumn on tables that may already have the column and
			// still carry on.
			Logger.log(Log.ERROR, "MasterDatabase", "Exception while altering table : "+tableName+" : "+e.getMessage());
		}
	}

	/**
	 * Executes each line of a raw resource as an SQL statement
	 *
	 * @param database
	 * @param rawResourceID
	 * @return int - the no of queries executed
	 * @throws IOException
	 */
	private static int runSqlScript(SQLiteDatabase database, int rawResourceID) throws IOException {
		int count = 0;
		// Uses the application context, so it works from onCreate while the MasterDatabase
		// instance is still being built in init.
		InputStream inputStream = UtterApp.appContext.getResources().openRawResource(rawResourceID);

		BufferedReader buffreader = new BufferedReader(new InputStreamReader(inputStream));
		// Each line must be one complete SQL statement, because a statement split across lines is
		// executed in pieces. An exception stops the loop and propagates, after the reader is
		// closed. Statements already executed stay applied, and the count is lost.
		try {
			// ready() is the end test, and readLine returns each line without its line terminator.
			while (buffreader.ready()) {
				String line = buffreader.readLine();
				database.execSQL(line);
				// Counts only statements that ran without throwing.
				count++;
			}
		} finally {
			buffreader.close();
		}
		return count;
	}

	// Hook called after each database operation; does nothing.
	public void afterWrite() {

	}

	/**
	 * Inner inherited static class of the SQLiteOpenHelper class. This is the
	 * database initializer class, which is responsible for the database
	 * creation and upgradation.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context, final String name) {
			// Because databaseVersion is passed, a new file goes through onCreate and is stamped
			// with that version. A file with a lower stored version goes through onUpgrade.
			super(context, name, null, databaseVersion);
		}

		/**
		 * To create a new database.
		 *
		 * @param db
		 *            Sqlitedatabase object.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {

			Logger.log(Log.DEBUG, "MasterDatabase", "DatabaseHelper.onCreate");

			// Every table uses IF NOT EXISTS because onUpgrade calls onCreate on existing
			// databases. Tables already present keep their old columns, and only missing tables
			// are created, which is why the upgrade steps still add columns through addColumn.
			db.execSQL("CREATE TABLE IF NOT EXISTS setting ( settings_key TEXT  PRIMARY KEY  , settings_value TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS connectivity_log ( _id integer primary key autoincrement  , ts INTEGER  , conn_medium INTEGER  , conn_type INTEGER  , conn_status INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_reports ( userName TEXT  , sessionId long  , sessionType INTEGER  , reportTS long  , topicId INTEGER  , rightCount INTEGER  DEFAULT 0 , wrongCount INTEGER  DEFAULT 0 , rightCountNormalized REAL  DEFAULT 0 ,  UNIQUE  (userName , sessionId));");
            db.execSQL("CREATE TABLE IF NOT EXISTS bot_chat_conversation ( _uniqueRowId integer primary key autoincrement  , id INTEGER  , text INTEGER  , bubbleFrom TEXT  , fileId TEXT  , sessionId INTEGER  , timeStamp TEXT  , responseType INTEGER  , score INTEGER  , mediaUrl TEXT  , nextBubbleId INTEGER  , nextFileName TEXT  , answerType INTEGER  , isEntryPointForNewBot INTEGER  , isEntryPointForNewTest INTEGER  , audioDownloadState INTEGER  , tag TEXT  , thumbnail TEXT  , youtubeID TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_bot_script ( _id integer primary key autoincrement  , sessionId INTEGER  , userName TEXT  , scriptName TEXT  , topicId INTEGER  , progressStatus INTEGER  , botStartedTimeStamp INTEGER  , botCompletionTimeStamp INTEGER  , resetsCount INTEGER  , resumableBubbles TEXT  , filesDownloaded TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS bot_script_scores ( _id integer primary key autoincrement  , sessionId INTEGER  , score INTEGER  , correctAnswersCount INTEGER  , wrongAnswersCount INTEGER  , testSpecificScore INTEGER  , isTestOngoing INTEGER  , isTestSpecificScoringOn INTEGER  , maxTestCount INTEGER  , testCount INTEGER  , scoreBasedNextBubblesId TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_media ( _id integer primary key autoincrement  , downloadID INTEGER  , fileName TEXT  , mediaPath TEXT  , mediaType INTEGER  , mediaDownloadState INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS catalogue ( catalogueId INTEGER  PRIMARY KEY  , catalogueName TEXT  , catalogueDescription TEXT  , isPremiumCatalogue INTEGER  , isCoupon INTEGER  , imageURL TEXT  , thumbnailURL TEXT  , logoURL TEXT  , categoryViewId INTEGER  , isAllPaid INTEGER  , isCatalogueSubscription INTEGER  , sortKey INTEGER  DEFAULT 0 , isAutoBotDownload INTEGER  DEFAULT 0 , isBotsFetchListRequired INTEGER  DEFAULT 0 , unlockExpertBotCount INTEGER  DEFAULT 1);");
            db.execSQL("CREATE TABLE IF NOT EXISTS category ( categoryId INTEGER  PRIMARY KEY  , categoryName TEXT  , categoryDescription TEXT  , catalogueId INTEGER  , sortKey INTEGER  DEFAULT 0 ,  FOREIGN KEY (catalogueId) REFERENCES catalogue(catalogueId) ON DELETE CASCADE );");
            db.execSQL("CREATE TABLE IF NOT EXISTS product ( productId INTEGER  PRIMARY KEY  , productName TEXT  , productOverview TEXT  , imageURL TEXT  , thumbnailURL TEXT  , logoURL TEXT  , isCertified INTEGER  , isNew INTEGER  , isOneTapItem INTEGER  , categoryId INTEGER  , productTopicCount INTEGER  , sortKey INTEGER  DEFAULT 0 , productStatus INTEGER  ,  FOREIGN KEY (categoryId) REFERENCES category(categoryId) ON DELETE CASCADE );");
            db.execSQL("CREATE TABLE IF NOT EXISTS chapter ( chapterId INTEGER  , productId INTEGER  , chapterName TEXT  , sortKey INTEGER  DEFAULT 0 ,  PRIMARY KEY (chapterId , productId) ,  FOREIGN KEY (productId) REFERENCES product(productId) ON DELETE CASCADE );");
            db.execSQL("CREATE TABLE IF NOT EXISTS topic ( trendId INTEGER  PRIMARY KEY  , botFileName TEXT  , isLockedTrend INTEGER  , isLearnBot INTEGER  , isTestBot INTEGER  , isSeparator INTEGER  , topic TEXT  , chapterId INTEGER  , sortKey INTEGER  DEFAULT 0 , isExpertEnabled INTEGER  DEFAULT 1 ,  FOREIGN KEY (chapterId) REFERENCES chapter(chapterId) ON DELETE CASCADE );");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_catalogue ( userName TEXT  , catalogueId INTEGER  , isCatalogueLocked INTEGER  DEFAULT 1 ,  UNIQUE  (userName , catalogueId) );");
            db.execSQL("CREATE TABLE IF NOT EXISTS plan ( planId INTEGER  PRIMARY KEY  , planName TEXT  , planDescription TEXT  , planValidity INTEGER  , planAmount REAL  , noOfLiveSessions INTEGER  , planTypeId INTEGER  , skuId TEXT  , promotionalPlanAmount REAL  , noOfBotSessions INTEGER  , fortumoConfigId INTEGER  , offer TEXT  , summary TEXT  , sortKey INTEGER  DEFAULT 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_plan_subscription  ( userName TEXT  NOT NULL  , planId INTEGER  NOT NULL  , subscriptionStartTs long  , subscriptionExipryTs long  , completedLiveSessionCount INTEGER  , userPlanSubscriptionStatus INTEGER  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER  , completedBotSessionCount INTEGER  , isSubscription INTEGER  DEFAULT 0 , planTypeId INTEGER  ,  UNIQUE  (userName , productId , planId));");
            db.execSQL("CREATE TABLE IF NOT EXISTS product_plan_mapping ( planId INTEGER  , productId INTEGER  , isAvailable INTEGER  DEFAULT 0 ,  UNIQUE  (productId , planId));");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_prefs ( name TEXT  NOT NULL  UNIQUE  , isFreeSessionsInfoSeen INTEGER  , catalogueDataTS long  DEFAULT 0 , translationLanguagePos INTEGER  DEFAULT -1 , translationLanguageCode TEXT  , isDefaultTranslationLanguageSet INTEGER  , isUserCatalogueSubscription INTEGER  , isExpertChatEnabled INTEGER  , isUtterLiveChatEnabled INTEGER  DEFAULT 0 , isPaidUser INTEGER  DEFAULT 0 , isPaidUserEver INTEGER  DEFAULT 0 , isUtterNotificationsEnabled INTEGER  DEFAULT 0 );");
            db.execSQL("CREATE TABLE IF NOT EXISTS device_progress_tracker_response ( userName TEXT  , topicId INTEGER  , progressStatus INTEGER  , topicCount INTEGER  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER  , sessionId long  ,  UNIQUE (userName , topicId , catalogueId , categoryId , productId));");
            db.execSQL("CREATE TABLE IF NOT EXISTS payment_history  ( userName TEXT  , planId INTEGER  , paymentMethodId INTEGER  , transactionId TEXT  , amount REAL  , currencyCode TEXT  , orderId TEXT  NOT NULL  UNIQUE  , paymentMode TEXT  , paymentTS long  , paymentStatus TEXT  , paymentStatusCode INTEGER  , slingTxnId TEXT  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS country ( isoCode char(2)  PRIMARY KEY  NOT NULL  , name TEXT  NOT NULL  , callingCode TEXT  NOT NULL  , mobileNumberFormat TEXT  , currencySymbol TEXT  NOT NULL );");
            db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_scripts ( _id integer primary key autoincrement  , downloadID INTEGER  , scriptName TEXT  , downloadState TEXT  , reDownloadRequired INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS language_code ( _id integer primary key autoincrement  , languageCode TEXT  , language TEXT  , isoCode TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS fortumo_config ( fortumoConfigId INTEGER  PRIMARY KEY  , serviceId TEXT  , appSecret TEXT  , productName TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_product_progress ( userName TEXT  , productId INTEGER  , categoryId INTEGER  , catalogueId INTEGER  , progress INTEGER  , timeStamp long  DEFAULT 0 ,  UNIQUE  (userName , productId , categoryId , catalogueId));");
            // Repeats the statement in createTables. Under IF NOT EXISTS only the first of the two
            // creates the table.
            db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_package ( _id integer primary key autoincrement  , downloadID INTEGER  DEFAULT -1 , packageName TEXT  , downloadState TEXT  , reDownloadRequired INTEGER  , fileType INTEGER );");

            try {
                // Seeds the country table one statement per line from a raw resource. It also runs
                // on every upgrade, because onUpgrade starts by calling onCreate.
                int numQueries = runSqlScript(db, R.raw.table_country_insert_queries);
                Logger.log(Log.DEBUG, "MasterDatabase",
						"Number of countries inserted : " + numQueries);
            } catch (IOException e) {
                // Both catches end the seeding quietly, so onCreate returns normally and the
                // tables created above are kept.
                e.printStackTrace();
            } catch (Exception e) {
				Logger.log(Log.ERROR, "MasterDatabase", "DatabaseHelper:onCreate : Error:" + e.getMessage());
            }

        }

		/**
		 * To update the database from the older version to the latest version.
		 *
		 * @param db
		 *            Sqlitedatabase object.
		 * @param oldVersion
		 *            The old database version.
		 * @param newVersion
		 *            The new database version.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {

			Logger.log(Log.DEBUG, "MasterDatabase", "DatabaseHelper.onUpgrade");

			// onCreate runs first so that any table added to the schema since oldVersion exists
			// before the steps below alter or fill it.
			onCreate(db);
			// Visits each version after oldVersion up to newVersion in order, and versions with no
			// case do nothing. For example, going from 3 to 15 runs the steps for 10, 14 and 15.
			// An exception from a step without a try leaves onUpgrade, and SQLiteOpenHelper then
			// rolls back its transaction and keeps the old version.
			for (int version = oldVersion + 1; version <= newVersion; version++) {
				switch (version) {
					case 2:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to BETTER_PLACE_A_R_0_0_0_2");
						try {
							// This transaction nests inside the one SQLiteOpenHelper opens around
							// onUpgrade, and ending it unmarked would roll the whole upgrade back.
							// A failed migration (one UPDATE, so nothing of it stays) is marked as
							// well, and the upgrade goes on without it.
							db.beginTransaction();
							BotChatMigration.migrate(db);
							db.setTransactionSuccessful();
						} catch (Exception e) {
							Logger.log(Log.ERROR, "MasterDatabase", "Transaction failed : "+e.getMessage());
							e.printStackTrace();
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						// Posted 1000 ms later, so it runs after onUpgrade has returned. It works
						// on the same db connection, which the helper keeps open, outside the
						// upgrade transaction.
						new UiHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									BotChatMigration.migrateDeferred(db);
								} catch (Exception e) {
									Logger.log(Log.ERROR, "MasterDatabase", "migrate For BETTER_PLACE_A_R_0_0_0_2 : Error:" + e.getMessage());
								}
							}
						}, 1000);
						break;
					case 3:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to BETTER_PLACE_A_R_0_0_0_3");
						// onCreate already defines both columns for new tables. These add them
						// only to older tables that onCreate left as they were.
						addColumn(db, "bot_chat_conversation", "youtubeID", " TEXT ", "");
						// The trailing space in the table name is harmless, because the name is
						// joined into SQL where whitespace only separates tokens.
						addColumn(db, "user_plan_subscription ", "isSubscription", " INTEGER ", "0");
						ReportsMigration.migrate(db);
						break;
					case 10:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to BETTER_PLACE_A_R_0_0_0_10");
						BotScriptMigration.migrate(db);
						break;
					case 14:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to BETTER_PLACE_A_R_0_0_0_14");
						// Existing topic rows get isExpertEnabled 1 through the column default,
						// before TopicMigration runs.
						addColumn(db, "topic", "isExpertEnabled", " INTEGER ", "1");
						TopicMigration.migrate(db);
						break;
					case 15:
						Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to BETTER_PLACE_A_R_0_0_0_15");
						ProgressMigration.migrate(db);
						// Besides the schema changes, createTables moves script files on disk. If
						// a later statement fails and the upgrade rolls back, those file moves are
						// not undone.
						createTables(db);
						addColumn(db, "user_product_progress", "timeStamp", " long ", "0");
						addColumn(db, "catalogue", "unlockExpertBotCount", " INTEGER ", "1");
						PlanMigration.migrate(db);
						SubscriptionMigration.migrate(db);
						// SubscriptionMigration is called while the old table still exists. After
						// the drop, the table is recreated empty with the current definition,
						// including UNIQUE (userName, productId, planId).
						dropTable("user_plan_subscription ", db);
						db.execSQL("CREATE TABLE IF NOT EXISTS user_plan_subscription  ( userName TEXT  NOT NULL  , planId INTEGER  NOT NULL  , subscriptionStartTs long  , subscriptionExipryTs long  , completedLiveSessionCount INTEGER  , userPlanSubscriptionStatus INTEGER  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER  , completedBotSessionCount INTEGER  , isSubscription INTEGER  DEFAULT 0 , planTypeId INTEGER  ,  UNIQUE  (userName , productId , planId));");
						addColumn(db, "plan", "summary", " TEXT ", "");
						addColumn(db, "plan", "sortKey", " INTEGER ", "0");
						addColumn(db, "product_plan_mapping", "isAvailable", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isUtterLiveChatEnabled", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isPaidUser", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isPaidUserEver", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isUtterNotificationsEnabled", " INTEGER ", "0");
						// Posted 3000 ms after the upgrade so the refreshes run on a database that
						// has already finished upgrading. Their errors are only logged.
						new UiHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									BotChatMigration.refreshBotChats();
									PlanManager.getInstance().refresh(false, true);
								} catch (Exception e) {
									Logger.log(Log.ERROR, "MasterDatabase", "migrate For BETTER_PLACE_A_R_0_0_0_15 : Error:" + e.getMessage());
								}
							}
						}, 3000);
						break;
                    case 18:
                        Logger.log(Log.DEBUG, "MasterDatabase", "upgrading to BETTER_PLACE_A_R_0_0_0_18");
                        // No table named user is created in onCreate, so this alters only a user
                        // table that already exists. Otherwise addColumn logs the failure and the
                        // step continues.
                        addColumn(db, "user", "bpUniqueId", " TEXT ", "");
                        // Runs 1500 ms later. It clears a preference, migrates the login, moves
                        // log files only when storage permission is granted, and then signs out.
                        // The stored login is read by migrateLoginState before signOut is called.
                        new UiHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PreferenceStore.getInstance().remove("IS_STORAGE_PERMISSION_AT_APP_INIT_DONE");
                                migrateLoginState();
                                if (PermissionChecker.getInstance().hasStoragePermission(UtterApp.appContext)) {
                                    migrateLogDirectories();
                                }
                                LoginController.getInstance().signOut();
                            }
                        }, 1500);
                        break;
				}
			}

			// Posted after every upgrade, whatever the versions. Five seconds later it schedules
			// TaskScheduler, unless TASK_REINITIALIZE is set; in that case it removes the flag
			// instead, so a set flag skips scheduling once.
			new UiHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (PreferenceStore.getInstance().getBoolean(
							PrefKeys.TASK_REINITIALIZE, false)) {
						Logger.log(Log.DEBUG, "MasterDatabase", "not calling task reinitialize");
						PreferenceStore.getInstance().remove(PrefKeys.TASK_REINITIALIZE);
					} else {
						Logger.log(Log.DEBUG, "MasterDatabase", "calling task reinitialize");
						TaskScheduler.schedule(UtterApp.appContext);
					}
				}
			}, 5000);

		}

        private void migrateLogDirectories() {

            // Minimal checks before migrating
            try {
                File dir = new File(FileUtils.getBaseDirectory());
                // Only a base directory with at least one entry is scanned. An exception anywhere
                // ends the whole scan, and files already moved stay moved.
                if (dir.isDirectory() && dir.list().length > 0) {
                    //Move log files to directory
                    for (File f : dir.listFiles()) {
                        // Any plain file whose name contains Logs.txt, such as Logs.txt or
                        // Crash_Logs.txt, is moved to the logs root and then deleted from the base
                        // directory. The delete result is only logged.
                        if (f.getName().contains("Logs.txt") && !f.isDirectory()) {
                            FileUtils.moveFiles(FileUtils.getLogsRoot(), new File[]{f});
                            final boolean isFileDeleted = f.delete();
                            Logger.log(Log.DEBUG, "MasterDatabase", "Moved and Deleted Logs.txt file " + isFileDeleted);
                        } else if (f.getName().equals("Crash_Logs") && f.isDirectory()) {
                            // For Crash_Logs, Logs and Network_Logs, a directory of the same name
                            // is made under the logs root if needed. Only the contents of the
                            // source directory are handed to moveFiles.
                            final File dirCrashLogs = new File(FileUtils.getLogsRoot() + File.separator + "Crash_Logs");
                            if (!dirCrashLogs.exists()) {
                                dirCrashLogs.mkdirs();
                            }
                            FileUtils.moveFiles(dirCrashLogs.getAbsolutePath(), f.listFiles());
                            Logger.log(Log.DEBUG, "MasterDatabase", "Moved and Deleted Crash Logs directory " + AudioFileCleaner.describePath(f.getAbsolutePath()));
                        } else if (f.getName().equals("Logs") && f.isDirectory()) {
                            final File dirLogs = new File(FileUtils.getLogsRoot() + File.separator + "Logs");
                            if (!dirLogs.exists()) {
                                dirLogs.mkdirs();
                            }
                            FileUtils.moveFiles(dirLogs.getAbsolutePath(), f.listFiles());
                            Logger.log(Log.DEBUG, "MasterDatabase", "Moved and Deleted Logs directory " + AudioFileCleaner.describePath(f.getAbsolutePath()));
                        } else if (f.getName().equals("Network_Logs") && f.isDirectory()) {
                            final File networkLogsDirectory = new File(FileUtils.getLogsRoot() + File.separator + "Network_Logs");
                            if (!networkLogsDirectory.exists()) {
                                networkLogsDirectory.mkdirs();
                            }
                            FileUtils.moveFiles(networkLogsDirectory.getAbsolutePath(), f.listFiles());
                            Logger.log(Log.DEBUG, "MasterDatabase", "Moved and Deleted Network Logs directory " + AudioFileCleaner.describePath(f.getAbsolutePath()));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.log(Log.ERROR, "MasterDatabase", "upgrading to U_A_R_1_0_1_66 : Log directories migration failed " + e.getMessage());
            }
        }


        private void migrateLoginState() {
            // Migration applies only to a user who is flagged logged in and has a session user.
            // Otherwise nothing changes and the old preference keys stay.
            boolean isLoggedIn = PreferenceStore.getInstance().getBoolean("USER_LOGGED_IN", false);
            Logger.log(Log.DEBUG, "MasterDatabase", "isLoggedIn :"+isLoggedIn);
            boolean isMigrationDone = false;
            if (isLoggedIn && UserSession.getInstance().getUser() != null) {
                Logger.log(Log.DEBUG, "MasterDatabase", "user is set");
                String contactNo = PreferenceStore.getInstance().getString("USER_CONTACT_NO", "");
                // Only a non-blank stored contact number is migrated, becoming an otp_phone_number
                // login whose id is that number. The Google and Facebook id keys are not read
                // here.
                if (StringUtils.isNotBlank(contactNo)) {
                    Logger.log(Log.DEBUG, "MasterDatabase", "USER_CONTACT_NO present");
                    LoginController.getInstance().setLoginMethod("otp_phone_number");
                    LoginController.getInstance().setLoginId(contactNo);
                    isMigrationDone = true;
                }

                Logger.log(Log.DEBUG, "MasterDatabase", "isMigrationDone :"+ isMigrationDone);
                if (isMigrationDone) {
                    // The old login keys are removed only after a successful migration, so a
                    // logged-in user without a contact number keeps them.
                    PreferenceStore.getInstance().remove("LOGGED_USER_GOOGLE_ID");
                    PreferenceStore.getInstance().remove("LOGGED_USER_FACEBOOK_ID");
                    PreferenceStore.getInstance().remove("USER_CONTACT_NO");
                    Logger.log(Log.DEBUG, "MasterDatabase", "LM :"+LoginController.getInstance().getLoginMethod());
                    Logger.log(Log.DEBUG, "MasterDatabase", "LID :"+LoginController.getInstance().getLoginId());
                }
            }
        }

		private void dropTable(String tableName, SQLiteDatabase db) {
			// tableName is joined into the SQL as it is, so it must be a fixed table name. IF
			// EXISTS keeps a missing table from raising an error.
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
		}
	}

}

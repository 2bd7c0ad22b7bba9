/*
 * Keeps the download state of bot scripts in downloaded_bot_scripts, one row per scriptName. The
 * save, track and redownload methods update the row by name and insert a new row only when no row
 * matched. takeRedownloads reads the names flagged for redownload, then clears every flag. States
 * are stored by their enum name, so renaming a DownloadStatus constant leaves existing rows with a
 * name no longer in use.
 */
package com.dordavia.sling.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.enums.DownloadStatus;

import java.util.ArrayList;

/** The bot scripts on the device and their downloads, one row per script in downloaded_bot_scripts. */
public class ScriptStore {

    private static final String TABLE = "downloaded_bot_scripts";
    private static final ScriptStore instance = new ScriptStore();

    public static ScriptStore getInstance() {
        return instance;
    }

    /** Records a script unpacked from a package. */
    public void saveScript(int id, String scriptName) {
        save(id, scriptName, DownloadStatus.COMPLETED);
    }

    /** Records a script whose own download has started under the transfer id. */
    public void trackDownload(int id, String scriptName) {
        save(id, scriptName, DownloadStatus.STARTED);
    }

    public void updateStatus(String scriptName, DownloadStatus status) {
        ContentValues values = new ContentValues();
        values.put("downloadState", status.name());
        MasterDatabase.getInstance().updateRows(TABLE, values, "scriptName = ?", new String[] {scriptName});
    }

    /** Marks a script to be downloaded again (its file is missing). */
    public void requireRedownload(String scriptName) {
        ContentValues values = new ContentValues();
        values.put("reDownloadRequired", 1);
        // Only the flag is written to an existing row, so its state and transfer id stay. A new
        // row gets downloadID -1 and PENDING, since no transfer exists for it yet.
        if (MasterDatabase.getInstance().updateRows(TABLE, values, "scriptName = ?", new String[] {scriptName}) == 0) {
            values.put("scriptName", scriptName);
            values.put("downloadID", -1);
            values.put("downloadState", DownloadStatus.PENDING.name());
            MasterDatabase.getInstance().insert(TABLE, null, values);
        }
    }

    /** The scripts marked to be downloaded again; the marks are cleared. */
    public ArrayList<String> takeRedownloads() {
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT scriptName FROM " + TABLE
                + " WHERE reDownloadRequired = ?", new String[] {"1"});
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("reDownloadRequired", 0);
        // All flags are cleared after the read. A second call therefore returns an empty list
        // until requireRedownload flags a script again.
        MasterDatabase.getInstance().updateRows(TABLE, values, "reDownloadRequired = ?", new String[] {"1"});
        return names;
    }

    private void save(int id, String scriptName, DownloadStatus status) {
        ContentValues values = new ContentValues();
        values.put("downloadID", id);
        values.put("downloadState", status.name());
        // Saving or tracking clears the redownload flag, so a script flagged earlier is no longer
        // returned by takeRedownloads.
        values.put("reDownloadRequired", 0);
        // updateRows gives the number of rows changed; 0 means no row has this name yet. Only then
        // is scriptName added to the values and a row inserted.
        if (MasterDatabase.getInstance().updateRows(TABLE, values, "scriptName = ?", new String[] {scriptName}) == 0) {
            values.put("scriptName", scriptName);
            MasterDatabase.getInstance().insert(TABLE, null, values);
        }
    }
}

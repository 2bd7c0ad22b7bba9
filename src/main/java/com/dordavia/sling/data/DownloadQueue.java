package com.dordavia.sling.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.enums.DownloadStatus;
import com.dordavia.sling.model.DownloadFile;

/** The bot packages to download, one row per package in downloaded_bot_package. */
public class DownloadQueue {

    private static final String TABLE = "downloaded_bot_package";
    private static final DownloadQueue instance = new DownloadQueue();

    public static DownloadQueue getInstance() {
        return instance;
    }

    /** Queues a package; one queued before (even downloaded) is made pending again. */
    public void add(DownloadFile file) {
        ContentValues values = new ContentValues();
        values.put("downloadID", file.getId());
        values.put("downloadState", DownloadStatus.PENDING.name());
        values.put("reDownloadRequired", 0);
        values.put("fileType", file.getType());
        if (update(file.getName(), values) == 0) {
            values.put("packageName", file.getName());
            MasterDatabase.getInstance().insert(TABLE, null, values);
        }
    }

    /** The next package to download: the first pending one, else the first that failed; null when none. */
    public DownloadFile getNext() {
        Cursor cursor = MasterDatabase.getInstance().rawQuery("SELECT downloadID, packageName, fileType FROM " + TABLE
                + " WHERE downloadState IN (?, ?) ORDER BY downloadState = ?, _id LIMIT 1",
                new String[] {DownloadStatus.PENDING.name(), DownloadStatus.ERROR.name(), DownloadStatus.ERROR.name()});
        try {
            return cursor.moveToFirst() ? new DownloadFile(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Records the transfer a package's download runs under. */
    public void markStarted(DownloadFile file) {
        ContentValues values = new ContentValues();
        values.put("downloadID", file.getId());
        values.put("downloadState", DownloadStatus.STARTED.name());
        update(file.getName(), values);
    }

    public void updateStatus(DownloadFile file, DownloadStatus status) {
        ContentValues values = new ContentValues();
        values.put("downloadState", status.name());
        update(file.getName(), values);
    }

    /** Downloads left started (cut off when the app stopped) go back to pending; returns how many. */
    public int resetStarted() {
        ContentValues values = new ContentValues();
        values.put("downloadID", -1);
        values.put("downloadState", DownloadStatus.PENDING.name());
        return (int) MasterDatabase.getInstance().updateRows(TABLE, values, "downloadState = ?",
                new String[] {DownloadStatus.STARTED.name()});
    }

    private long update(String packageName, ContentValues values) {
        return MasterDatabase.getInstance().updateRows(TABLE, values, "packageName = ?", new String[] {packageName});
    }
}

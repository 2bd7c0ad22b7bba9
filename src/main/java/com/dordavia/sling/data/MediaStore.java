package com.dordavia.sling.data;

import android.content.ContentValues;

import com.dordavia.sling.database.MasterDatabase;
import com.dordavia.sling.enums.DownloadStatus;
import com.dordavia.sling.util.FileUtils;

/** The bot media on the device, one row per file in downloaded_media. */
public class MediaStore {

    private static final String TABLE = "downloaded_media";
    private static final MediaStore instance = new MediaStore();

    public static MediaStore getInstance() {
        return instance;
    }

    /** Records a media file unpacked from a package at its local path. */
    public void saveMedia(int id, String fileName, String mediaPath, FileUtils.MediaType type) {
        ContentValues values = new ContentValues();
        values.put("downloadID", id);
        values.put("mediaPath", mediaPath);
        values.put("mediaType", type.ordinal());
        values.put("mediaDownloadState", DownloadStatus.COMPLETED.ordinal());
        if (MasterDatabase.getInstance().updateRows(TABLE, values, "fileName = ?", new String[] {fileName}) == 0) {
            values.put("fileName", fileName);
            MasterDatabase.getInstance().insert(TABLE, null, values);
        }
    }
}

package com.dordavia.sling.util;

/**
 * A user's profile picture download: whose picture it is and the file it ends up in.
 * TransferManager keeps these by transfer id.
 */
public class DownloadTask {

    private final String userId;

    /** filePath: the file the picture ends up in, which the download's listener knows itself. */
    public DownloadTask(String userId, String filePath) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

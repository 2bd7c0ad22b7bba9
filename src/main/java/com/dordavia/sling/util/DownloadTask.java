package com.dordavia.sling.util;

/**
 * A user's profile picture download: whose picture it is and the file it ends up in.
 * TransferManager keeps these by transfer id.
 */
public class DownloadTask {

    private final String userId;
    private final String filePath;

    public DownloadTask(String userId, String filePath) {
        this.userId = userId;
        this.filePath = filePath;
    }

    public String getUserId() {
        return userId;
    }
}

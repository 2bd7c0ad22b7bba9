package com.dordavia.sling.util;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.dordavia.sling.remote.TransferManager;
import com.shared.core.logging.Logger;

/** Operations on the storage's objects and transfers besides the transfers themselves. */
public final class FileOps {

    private FileOps() {
    }

    /** The transfer with this id, or null when there is none. */
    public static TransferObserver getTransfer(int id) {
        return TransferManager.getInstance().getTransfer(id);
    }

    /** Deletes the object under this key from the storage's bucket; false when that failed. */
    public static boolean deleteFile(String key) {
        TransferManager manager = TransferManager.getInstance();
        if (manager.getClient() == null) {
            return false;
        }
        try {
            manager.getClient().deleteObject(manager.getBucketName(), key);
            return true;
        } catch (AmazonClientException e) {
            Logger.log(Log.ERROR, "FileOps", "deleteFile " + key + " : " + e.getMessage());
            return false;
        }
    }
}

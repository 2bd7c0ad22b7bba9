package com.dordavia.sling.remote;

import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.livechat.AppConfigurationController;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.util.DownloadTask;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TransferRecord;
import com.shared.core.logging.Logger;

import java.io.File;
import java.util.HashMap;

/**
 * Uploads and downloads the app's files (bot packages, chat media, profile pictures) to and from
 * the storage bucket of the current storage configuration, through the AWS TransferUtility.
 */
public class TransferManager {

    private static final String TAG = "TransferManager";
    private static TransferManager instance;

    private final HashMap<Integer, TransferRecord> transfers = new HashMap<>();
    private final HashMap<Integer, DownloadTask> downloadTasks = new HashMap<>();
    // The SDK drops a transfer's record when it completes, so the observers are kept here.
    private final HashMap<Integer, TransferObserver> observers = new HashMap<>();
    private UtterStorageConfiguration configuration;
    private AmazonS3Client client;
    private TransferUtility transferUtility;

    private TransferManager() {
    }

    public static synchronized TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
            instance.reinitialize();
        }
        return instance;
    }

    /** Rebuilds the storage client and the TransferUtility for the current storage configuration. */
    public synchronized void reinitialize() {
        configuration = AppConfigurationController.getInstance().getStorageConfiguration();
        if (configuration == null || StringUtils.isEmpty(configuration.getStorageBucket())) {
            client = null;
            transferUtility = null;
            return;
        }
        client = new AmazonS3Client(new BasicAWSCredentials(configuration.getAccessKey(),
                configuration.getSecretKey()), Region.getRegion(configuration.getRegion()));
        client.setEndpoint(configuration.getEndpoint());
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        // TransferUtility pauses and resumes transfers on network changes through this receiver.
        TransferNetworkLossHandler.getInstance(UtterApp.appContext);
        transferUtility = TransferUtility.builder().s3Client(client).context(UtterApp.appContext)
                .defaultBucket(configuration.getStorageBucket()).build();
        Logger.log(Log.DEBUG, TAG, "Storage : " + getBucketUrl());
    }

    /**
     * Starts downloading an object into a local file. The object is named by its key or by its
     * URL under getBucketUrl().
     *
     * @return the transfer id, or -1 when no transfer was started
     */
    public synchronized int download(String resource, String filePath, TransferListener listener) {
        if (transferUtility == null) {
            Logger.log(Log.ERROR, TAG, "download : no storage configuration");
            return -1;
        }
        try {
            return track(transferUtility.download(toKey(resource), new File(filePath), listener));
        } catch (IllegalArgumentException e) {
            Logger.log(Log.ERROR, TAG, "download " + resource + " : " + e.getMessage());
            return -1;
        }
    }

    /**
     * Starts uploading a local file as an object, named by its key or by its URL under
     * getBucketUrl(), with the given access control (null: the bucket's default).
     *
     * @return the transfer id, or -1 when no transfer was started
     */
    public synchronized int upload(String filePath, String resource, TransferListener listener,
                                   CannedAccessControlList acl) {
        if (transferUtility == null) {
            Logger.log(Log.ERROR, TAG, "upload : no storage configuration");
            return -1;
        }
        try {
            return track(transferUtility.upload(configuration.getStorageBucket(), toKey(resource),
                    new File(filePath), new ObjectMetadata(), acl, listener));
        } catch (IllegalArgumentException e) {
            Logger.log(Log.ERROR, TAG, "upload " + filePath + " : " + e.getMessage());
            return -1;
        }
    }

    private int track(TransferObserver observer) {
        observers.put(observer.getId(), observer);
        return observer.getId();
    }

    /** The transfer with this id, or null when none was started here. */
    public synchronized TransferObserver getTransfer(int id) {
        return observers.get(id);
    }

    private String toKey(String resource) {
        String bucketUrl = getBucketUrl();
        return bucketUrl != null && resource.startsWith(bucketUrl)
                ? resource.substring(bucketUrl.length()) : resource;
    }

    /** Chat media transfers by transfer id. */
    public HashMap<Integer, TransferRecord> getTransfers() {
        return transfers;
    }

    /** Profile picture downloads by transfer id. */
    public HashMap<Integer, DownloadTask> getDownloadTasks() {
        return downloadTasks;
    }

    /** The bucket's URL, ending in "/": an object's URL is this followed by its key. */
    public String getBucketUrl() {
        return client == null ? null : client.getUrl(configuration.getStorageBucket(), "").toString();
    }

    public String getBucketName() {
        return configuration == null ? null : configuration.getStorageBucket();
    }

    public String getKeyPrefix() {
        return configuration == null ? null : configuration.getKeyPrefix();
    }

    public String getUploadPrefix() {
        return configuration == null ? null : configuration.getUploadPrefix();
    }

    public AmazonS3Client getClient() {
        return client;
    }
}

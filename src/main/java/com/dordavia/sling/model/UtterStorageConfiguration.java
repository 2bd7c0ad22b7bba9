/*
 * Bucket, endpoint, key and upload prefixes, credentials and region sit in private fields with
 * getters only; nothing in the class sets them, so they are filled by reflective mapping.
 */
package com.dordavia.sling.model;

/** Where media and profile pictures are stored: an S3 bucket, its endpoint and credentials. */
public class UtterStorageConfiguration {

    private String storageBucket;
    private String endpoint;
    private String keyPrefix;
    private String uploadPrefix;
    private String accessKey;
    private String secretKey;
    /**
     * Region is a separate string from the endpoint; both are returned as given, with no checks or
     * defaults.
     */
    private String region;

    public String getStorageBucket() {
        return storageBucket;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public String getUploadPrefix() {
        return uploadPrefix;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getRegion() {
        return region;
    }
}

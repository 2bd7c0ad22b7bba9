/*
 * Holds one chat user's profile fields and fetches that user's profile picture from an S3 bucket.
 * setProfileData copies the fields from a Gson-mapped UserProfile, fixes the photo path under the
 * user's profile directory, and schedules mProfilePicDownloadRunnable on a UiHandler. The run is
 * delayed one minute when no bucket name is known yet. The runnable starts a transfer into a temp
 * path and records a DownloadTask under the transfer id. On completion, the inner listener copies
 * the temp file to the photo path, deletes the temp file, sets isProfileFetched and posts a
 * notification carrying the task's user id. isProfileFetched is shared state: scheduling clears
 * it, the runnable checks it and the listener sets it.
 */
package com.dordavia.sling.model;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.shared.core.logging.Logger;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.remote.TransferManager;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.util.AudioFileCleaner;
import com.dordavia.sling.util.DownloadTask;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiHandler;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UtterUser {

    /**
     * 1000 * 60 * 1 = 60,000 ms. setProfileData uses this delay only when the bucket name is
     * empty.
     */
    public static final int PROFILE_PIC_DOWNLOAD_TASKS_RETRY_DELAY_IN_MILLIS = 1000 * 60 * 1; // 1 minute

    private static final String TAG = "UtterUser";
    private String id;

    private String mFullName;
    private int presence;
    private String mUserEmail;
    private String mUserRole;
    private String mStatusMessage;
    private String mContactNo;

    private String mInstitute;
    private float mRating;
    private String mProfilePhotoPath;
    private boolean isProfileFetched;
    private String mCountryISOCode;
    private String mDisplayName;
    private String bpUniqueId;
    /**
     * Created lazily on the first scheduling call and then reused, so removeCallbacks can cancel a
     * run that the same handler posted earlier.
     */
    private UiHandler mProfilePicDownloadHandler;
    /**
     * Created lazily by the runnable and then passed to every later download this user starts.
     */
    private S3ProfilePictureDownloadListener mS3ProfilePictureDownloadListener = null;
    /**
     * Only the id is set here; every other field stays null, 0 or false until a setter or
     * setProfileData fills it.
     */
    public UtterUser(String id) {
        this.id = id;
    }

    public UtterUser(String id, String fullName, int presence, String userEmail, String userRole, String
            statusMessage,
                     String contactNumber, float rating, boolean isProfileFetched, String profilePhotoPath,
                     String countryISOCode, String displayName) {
        this.id = id;
        this.mFullName = fullName;
        this.presence = presence;
        this.mUserEmail = userEmail;
        this.mUserRole = userRole;
        this.mStatusMessage = statusMessage;
        this.mContactNo = contactNumber;
        this.mRating = rating;
        this.isProfileFetched = isProfileFetched;
        this.mProfilePhotoPath = profilePhotoPath;
        this.mCountryISOCode = countryISOCode;
        this.mDisplayName = displayName;
    }

    /**
     * Same as the twelve-argument constructor plus bpUniqueId; neither constructor sets the
     * institute.
     */
    public UtterUser(String id, String fullName, int presence, String userEmail, String userRole, String
            statusMessage,
                     String contactNumber, float rating, boolean isProfileFetched, String profilePhotoPath,
                     String countryISOCode, String displayName, String bpUniqueId) {
        this.id = id;
        this.mFullName = fullName;
        this.presence = presence;
        this.mUserEmail = userEmail;
        this.mUserRole = userRole;
        this.mStatusMessage = statusMessage;
        this.mContactNo = contactNumber;
        this.mRating = rating;
        this.isProfileFetched = isProfileFetched;
        this.mProfilePhotoPath = profilePhotoPath;
        this.mCountryISOCode = countryISOCode;
        this.mDisplayName = displayName;
        this.bpUniqueId = bpUniqueId;
    }

    public String getFullName() {
        return mFullName;
    }

    /**
     * Returns the full name when it is non-empty. Otherwise, only for the "otp_phone_number" login
     * method with a non-empty login id, it returns the selected country's calling code followed by
     * the login id: calling code "+1" and login id "5550100" give "+15550100". Every other case
     * returns "".
     */
    public String getFullNameForDisplay() {
        String fullName = getFullName();
        if (StringUtils.isNotEmpty(fullName)) {
            return fullName;
        }

        String loginMethod = LoginController.getInstance().getLoginMethod();
        switch (loginMethod) {
            case "otp_phone_number": {
                // The country is the entry at the controller's selected index in its own country
                // list.
                Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance()
                        .getSelectedCountryIndex());
                String loginId = LoginController.getInstance().getLoginId();
                if (StringUtils.isNotEmpty(loginId)) {
                    return country.getCallingCode() + loginId;
                }
                break;
            }
        }
        return "";
    }

    public void setFullName(String mFullName) {
        this.mFullName = mFullName;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String mUserEmail) {
        this.mUserEmail = mUserEmail;
    }

    public String getUserRole() {
        return mUserRole;
    }

    public String getContactNo() {
        return mContactNo;
    }

    public void setContactNo(String contactNo) {
        mContactNo = contactNo;
    }

    public String getInstitute() {
        return mInstitute;
    }

    public void setInstitute(String institute) {
        this.mInstitute = institute;
    }

    public float getRating() {
        return mRating;
    }

    /**
     * Overwrites each copied field even when userDetails holds null for it; the name and groups
     * from UserProfile are not copied.
     */
    public void setProfileData(UserProfile userDetails) {
        Logger.log(Log.INFO, TAG, "setProfileData");
        this.mFullName = userDetails.getFullName();
        this.mStatusMessage = userDetails.getStatusMessage();
        this.mUserEmail = userDetails.getUserEmail();
        this.mUserRole = userDetails.getUserRole();
        this.mContactNo = userDetails.getContactNo();
        this.mInstitute = userDetails.getInstitute();
        // The photo path is built from the lower-cased id rather than taken from userDetails: the
        // profile directory for that id, a separator, then the id.
        this.mProfilePhotoPath = FileUtils.getProfilePhotoDir(getId()) + File.separator + getId();
        this.mRating = userDetails.getRating();
        this.mCountryISOCode = userDetails.getCountryISOCode();
        this.mDisplayName = userDetails.getDisplayName();

        // Without a bucket name the download cannot start, so it is tried again after a minute.
        // The runnable checks the bucket name again at that point and does nothing if it is still
        // empty.
        if (StringUtils.isEmpty(TransferManager.getInstance().getBucketName())) {
            Logger.log(Log.INFO, TAG, "Delayed Profile Picture Download  ");
            handleProfilePicDownload(PROFILE_PIC_DOWNLOAD_TASKS_RETRY_DELAY_IN_MILLIS);
        } else {
            handleProfilePicDownload(0);
        }
    }

    private void handleProfilePicDownload(int delayInMillis) {
        // Clearing the flag lets the runnable download again even when a picture was fetched
        // before.
        this.isProfileFetched = false;
        if (mProfilePicDownloadHandler == null) {
            mProfilePicDownloadHandler = new UiHandler();
        }

        // Removing the pending run first means repeated calls leave only the latest scheduled run.
        mProfilePicDownloadHandler.removeCallbacks(mProfilePicDownloadRunnable);
        mProfilePicDownloadHandler.postDelayed(mProfilePicDownloadRunnable, delayInMillis);
    }

    private Runnable mProfilePicDownloadRunnable = new Runnable() {

        @Override
        public void run() {
            // Skips the download when the picture is already fetched, when there is still no
            // bucket name, or when the id is null.
            if (!isProfileFetched() && StringUtils.isNotEmpty(TransferManager.getInstance().getBucketName()) &&
                    getId() != null) {
                if (mS3ProfilePictureDownloadListener == null) {
                    mS3ProfilePictureDownloadListener = new S3ProfilePictureDownloadListener();
                }

                // The object key is the key prefix followed by the lower-cased id. The file lands
                // in the user's own temp path first and is copied to mProfilePhotoPath on completion.
                int downloadId = TransferManager.getInstance().download(TransferManager.getInstance().getKeyPrefix
                        () + getId(), FileUtils.getTempProfilePicPath(getId()),
                        mS3ProfilePictureDownloadListener);
                // A download id of -1 records no task, so a later completion would find no task
                // and post no notification.
                if (downloadId != -1) {
                    TransferManager.getInstance().getDownloadTasks().put(downloadId, new DownloadTask(getId(),
                            mProfilePhotoPath));
                }
            }
        }
    };

    /**
     * Rebuilds the path from the id on every call, replacing anything setProfilePhotoPath stored.
     * It returns the path only when a file exists there and null otherwise, so null means no
     * picture is on disk yet.
     */
    public String getProfilePhotoPath() {
        mProfilePhotoPath = FileUtils.getProfilePhotoDir(getId()) + File.separator + getId();
        return mProfilePhotoPath != null && AudioFileCleaner.exists(mProfilePhotoPath) ? mProfilePhotoPath : null;
    }

    public void setProfilePhotoPath(String profilePhotoPath) {
        this.mProfilePhotoPath = profilePhotoPath;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        mStatusMessage = statusMessage;
    }

    public String getId() {
        // The id is lower-cased on every read, so file paths, object keys and task user ids all
        // use one case; the field itself keeps whatever case was passed in.
        return id.toLowerCase();
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPresence() {
        return presence;
    }

    public boolean isProfileFetched() {
        return isProfileFetched;
    }

    public void setIsProfileFetched(boolean isProfileFetched) {
        this.isProfileFetched = isProfileFetched;
    }

    public String getCountryISOCode() {
        return mCountryISOCode;
    }

    public void setCountryISOCode(String countryISOCode) {
        this.mCountryISOCode = countryISOCode;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public String getBpUniqueId() {
        return bpUniqueId;
    }

    public void setBpUniqueId(String bpUniqueId) {
        this.bpUniqueId = bpUniqueId;
    }

    /**
     * A non-static inner class, so it reads the outer user's id, photo path and fetched flag.
     */
    class S3ProfilePictureDownloadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState newState) {
            switch (newState) {
                case IN_PROGRESS:
                    break;
                case COMPLETED:
                    Logger.log(Log.INFO, "S3ProfilePictureDownloadListener: Profile Picture Downloaded.");
                    try {
                        // The copy is a read of the whole temp file followed by a write to the
                        // photo path; the temp file is deleted only after the write succeeds.
                        byte[] profilePhotoBytes = AudioFileCleaner.readBytes(FileUtils.getTempProfilePicPath(getId()));
                        AudioFileCleaner.writeBytes(mProfilePhotoPath, profilePhotoBytes, false);
                        AudioFileCleaner.deleteFile(FileUtils.getTempProfilePicPath(getId()));
                    } catch (IOException ex) {
                        Logger.log(Log.ERROR, TAG, "Error in renaming the temp profile pic file : " + ex.getMessage());
                        // Not fetched and not announced: the next profile data downloads it again.
                        break;
                    }
                    // Set only after the copy succeeded, so a failed copy leaves the picture
                    // marked as not fetched.
                    isProfileFetched = true;


                    TransferManager manager = TransferManager.getInstance();
                    DownloadTask downloadTask = manager.getDownloadTasks().get(id);
                    // When no task was recorded for this transfer id, the picture is kept but no
                    // notification is posted.
                    if (downloadTask == null) {
                        break;
                    }

                    String mSenderId = downloadTask.getUserId();
                    manager.getDownloadTasks().remove(Integer.valueOf(id));
                    NotificationHelper.post(8, 103, mSenderId);
                    break;
                // FAILED and CANCELED only log. isProfileFetched stays false and any recorded task
                // stays in the map, so the next setProfileData schedules a new attempt.
                case FAILED:
                    Logger.log(Log.INFO, TAG, "S3ProfilePictureDownloadListener: Profile Picture Download Failed.");
                    break;
                case CANCELED:
                    Logger.log(Log.INFO, TAG, "S3ProfilePictureDownloadListener: Profile Picture Download Cancelled.");
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
            Logger.log(Log.DEBUG, TAG, "S3ProfilePictureDownloadListener:onError");
        }
    }


    /**
     * Gson-mapped profile payload whose JSON keys come from the SerializedName annotations;
     * setProfileData is its reader in this class.
     */
    public static class UserProfile {
        @SerializedName("userFullName")
        private String mFullName;
        @SerializedName("email")
        private String mUserEmail;
        @SerializedName("role")
        private String mUserRole;
        @SerializedName("contactNo")
        private String mContactNo;
        @SerializedName("statusMessage")
        private String mStatusMessage;
        @SerializedName("institute")
        private String mInstitute;
        /**
         * When the key is absent, Gson leaves the rating at 0.
         */
        @SerializedName("rating")
        private float mRating;
        @SerializedName("userName")
        private String mName;
        @SerializedName("groups")
        private ArrayList<String> groups;
        @SerializedName("countryCode")
        private String countryISOCode;
        @SerializedName("displayName")
        private String mDisplayName;

        public String getFullName() {
            return mFullName;
        }

        public String getUserEmail() {
            return mUserEmail;
        }

        public String getUserRole() {
            return mUserRole;
        }

        public String getStatusMessage() {
            return mStatusMessage;
        }

        public String getContactNo() {
            return mContactNo;
        }

        public float getRating() {
            return mRating;
        }

        public String getName() {
            return mName;
        }

        public String getInstitute() {
            return mInstitute;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public ArrayList<String> getGroups() {
            return groups;
        }

        public void setGroups(ArrayList<String> groups) {
            this.groups = groups;
        }

        public String getCountryISOCode() {
            return countryISOCode;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

    }
}

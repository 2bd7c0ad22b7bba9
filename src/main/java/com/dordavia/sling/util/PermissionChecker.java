package com.dordavia.sling.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Runtime permission checks. */
public class PermissionChecker {

    private static final PermissionChecker instance = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return instance;
    }

    /** Whether the app may write to the shared storage, where older versions kept their files. */
    public boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static final String[] RECORD_AUDIO_PERMISSIONS = { Manifest.permission.RECORD_AUDIO };

    public static final String[] STORAGE_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public boolean hasRecordAudioPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** What the chat needs before it opens: it keeps and picks its media in the storage. */
    public boolean hasRequiredPermissions(Context context) {
        return hasStoragePermission(context);
    }

    /**
     * Keeps, from the answer to a permission request, which permissions the user refused for good
     * ("don't ask again"): those the system no longer offers to explain.
     */
    public void onRequestResult(Activity activity, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            boolean blocked = grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            PreferenceStore.getInstance().putBoolean("PERMISSION_BLOCKED_" + permissions[i], blocked);
        }
    }

    /** Whether only the app settings can grant the permission now. */
    public boolean isBlocked(String permission) {
        return PreferenceStore.getInstance().getBoolean("PERMISSION_BLOCKED_" + permission, false);
    }

    public boolean isRecordAudioPermissionBlocked() {
        return isBlocked(Manifest.permission.RECORD_AUDIO);
    }

    /** Opens the app's page in the system settings, where its permissions are turned on. */
    public void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

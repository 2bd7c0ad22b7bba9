package com.dordavia.sling.util;

import android.content.pm.PackageManager;

import com.dordavia.sling.UtterApp;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * The app-upgrade notice of the app configuration, as the config sync stores it under
 * KEY_APP_UPGRADE_RESPONSE: the lowest version code still served, a message and where to get the
 * new version.
 */
public final class AppUpgradeInfo {

    @SerializedName("minVersionCode")
    private int minVersionCode;
    @SerializedName("message")
    private String message;
    @SerializedName("url")
    private String url;

    /** Whether this build's version code is below the lowest one the configuration still serves. */
    public static boolean isUpgradeAvailable() {
        AppUpgradeInfo info = stored();
        if (info == null) {
            return false;
        }
        try {
            return UtterApp.appContext.getPackageManager()
                    .getPackageInfo(UtterApp.appContext.getPackageName(), 0).versionCode < info.minVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getMessage() {
        AppUpgradeInfo info = stored();
        return info == null ? null : info.message;
    }

    public static String getUrl() {
        AppUpgradeInfo info = stored();
        return info == null ? null : info.url;
    }

    private static AppUpgradeInfo stored() {
        String json = PreferenceStore.getInstance().getString("KEY_APP_UPGRADE_RESPONSE", "");
        try {
            return StringUtils.isEmpty(json) ? null : JsonMapper.fromJson(json, AppUpgradeInfo.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}

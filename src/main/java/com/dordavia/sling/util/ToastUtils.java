package com.dordavia.sling.util;

import com.dordavia.sling.UtterApp;

import java.io.IOException;

/** Small helpers for the screens. */
public final class ToastUtils {

    private ToastUtils() {
    }

    /**
     * The name under which the assets hold a file: asset names are case-sensitive, so the file
     * name is matched ignoring case. A name the assets don't hold is returned as given.
     */
    public static String getAssetName(String fileName) throws IOException {
        String[] assets = UtterApp.appContext.getAssets().list("");
        if (assets != null) {
            for (String asset : assets) {
                if (asset.equalsIgnoreCase(fileName)) {
                    return asset;
                }
            }
        }
        return fileName;
    }
}

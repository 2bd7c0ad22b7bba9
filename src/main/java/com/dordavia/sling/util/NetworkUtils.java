/*
 * Reports whether the device has a connected active network, asking the system ConnectivityManager
 * through the application context.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dordavia.sling.UtterApp;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

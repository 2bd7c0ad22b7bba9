/*
 * Reads the app id from the integer resource app_id through the application context.
 */
package com.dordavia.sling.util;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;

public final class AppUtils {

    private AppUtils() {
    }

    public static int getAppId() {
        return UtterApp.appContext.getResources().getInteger(R.integer.app_id);
    }
}

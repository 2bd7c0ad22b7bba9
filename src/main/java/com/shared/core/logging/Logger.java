package com.shared.core.logging;

import android.util.Log;

/** The app's log: android.util.Log with the app's tag when none is given. */
public final class Logger {

    private static final String TAG = "BetterPlace";

    private Logger() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message == null ? "null" : message);
    }

    public static void log(int priority, String message) {
        log(priority, TAG, message);
    }
}

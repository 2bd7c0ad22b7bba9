package com.dordavia.sling.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.dordavia.sling.util.PreferenceStore;
import com.shared.core.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's screen and event analytics. Hits go to the app's log under the tag "Analytics",
 * each with the signed-in user it was recorded for; a screen's hit is sent when it ends, with the
 * time it was shown.
 */
public final class Analytics {

    private static final String TAG = "Analytics";
    private static final Analytics instance = new Analytics();

    private final Map<String, Long> screenStarts = new HashMap<>();
    private final Map<String, AnalyticsEvent> screenEvents = new HashMap<>();
    private String userId = "";

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    /** Takes the signed-in user anew, e.g. after the user's chat or plan changed. */
    public static void refresh(Context context) {
        instance.userId = PreferenceStore.getInstance().getString("CHAT_SERVER_USER_NAME", "");
    }

    /** A screen comes into view; paired with {@link #endScreen} under the same name. */
    public synchronized void trackScreen(Context context, String screenName, AnalyticsEvent event) {
        screenStarts.put(screenName, SystemClock.elapsedRealtime());
        screenEvents.put(screenName, event);
    }

    /** The screen leaves view: its hit is sent with the time it was shown. */
    public synchronized void endScreen(Context context, String screenName) {
        Long start = screenStarts.remove(screenName);
        AnalyticsEvent event = screenEvents.remove(screenName);
        if (start == null) {
            return;
        }
        send("screen " + screenName + " (" + (event == null ? "" : event.getLabel()) + ") "
                + (SystemClock.elapsedRealtime() - start) + " ms");
    }

    public void trackEvent(AnalyticsEvent event) {
        send("event " + event);
    }

    private void send(String hit) {
        if (userId.isEmpty()) {
            refresh(null);
        }
        Logger.log(Log.INFO, TAG, "[" + userId + "] " + hit);
    }
}

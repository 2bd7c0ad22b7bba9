/*
 * Logs named product events with their properties through the shared Logger at INFO level. The
 * constants are the event and property names that callers pass in, and the single instance keeps
 * no state between calls.
 */
package com.dordavia.sling.livechat;

import android.util.Log;

import com.shared.core.logging.Logger;

import java.util.Map;

/** Product analytics: named events with properties, sent to the app's log under "AnalyticsTracker". */
public final class AnalyticsTracker {

    public static final String EVENT_CATALOGUES_RECEIVED = "Catalogues Received";
    public static final String PROP_CATALOGUE_NAME = "Catalogue Name";
    public static final String ENGLISH_DOWNLOAD_BOTS = "English Download Bots";
    public static final String DOWNLOADS_COMPLETED = "Downloads Completed";
    public static final String LIVE_CHAT_OPENED = "Live Chat Opened";
    public static final String EVENT_PAYMENT_METHOD_SELECTED = "Payment Method Selected";
    public static final String PARAM_PAYMENT_METHOD = "Payment Method";

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /** Sends an event; properties may be null. */
    public void track(String event, Map<String, ?> properties) {
        // A null map logs just the event name. Otherwise the map's text follows after a space,
        // e.g. "Payment Method Selected {Payment Method=card}".
        Logger.log(Log.INFO, "AnalyticsTracker", event + (properties == null ? "" : " " + properties));
    }
}

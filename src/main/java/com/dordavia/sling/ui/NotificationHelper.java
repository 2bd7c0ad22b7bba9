package com.dordavia.sling.ui;

import com.shared.core.events.EventBus;

public final class NotificationHelper {

    private NotificationHelper() {
    }

    /** Posts an event with its data to the listeners of a bus channel. */
    public static void post(int channel, int event, Object data) {
        EventBus.getInstance().forEvent(channel).post(event, data);
    }
}

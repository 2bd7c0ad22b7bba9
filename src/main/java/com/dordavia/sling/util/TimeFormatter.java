package com.dordavia.sling.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in milliseconds in the given SimpleDateFormat pattern. */
    public static String format(String pattern, long timeMillis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** A duration in milliseconds as minutes and seconds: 65000 gives "1:05". */
    public static String formatDuration(long durationMillis) {
        long seconds = durationMillis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

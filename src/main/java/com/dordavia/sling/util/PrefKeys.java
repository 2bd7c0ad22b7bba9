package com.dordavia.sling.util;

/** Names of PreferenceStore settings read in more than one place. */
public final class PrefKeys {

    /** Set when the background tasks were already set up, so the next upgrade skips it once. */
    public static final String TASK_REINITIALIZE = "TASK_REINITIALIZE";

    private PrefKeys() {
    }
}

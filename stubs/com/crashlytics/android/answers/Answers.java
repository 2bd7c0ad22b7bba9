/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers), the app's event analytics.
 * Events are written to the log instead of being sent.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logLogin(LoginEvent event) {
        Log.i("Answers", event.toString());
    }
}

package com.dordavia.sling.util;

import com.dordavia.sling.UtterApp;
import com.google.firebase.FirebaseApp;

/** Makes sure the default FirebaseApp exists before a Firebase database is used. */
public final class FirebaseInitializer {

    private FirebaseInitializer() {
    }

    public static void ensureInitialized() {
        // initializeApp returns the default app when it already exists.
        FirebaseApp.initializeApp(UtterApp.appContext);
    }
}

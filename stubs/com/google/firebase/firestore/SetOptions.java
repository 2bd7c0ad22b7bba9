/*
 * Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore). The app only merges, so
 * merge() is the one option and DocumentReference.set always merges.
 */
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}

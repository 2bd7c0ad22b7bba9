/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore): a document at one
 * moment; toObject maps its fields onto a class through gson.
 */
package com.google.firebase.firestore;

import com.google.gson.JsonObject;

public class DocumentSnapshot {

    private final JsonObject data;

    DocumentSnapshot(JsonObject data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : FirebaseFirestore.GSON.fromJson(data, valueType);
    }
}

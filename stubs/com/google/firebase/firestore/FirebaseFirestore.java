/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore): the documents of
 * one project, in memory, shared by every app of the process with that project id. Each document
 * is a JSON object (gson); snapshot listeners are called on the main looper, first with the
 * current document, then after each change to it.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    static final Gson GSON = new Gson();
    private static final Map<String, FirebaseFirestore> instances = new HashMap<>();

    private final Map<String, JsonObject> documents = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance(FirebaseApp app) {
        String projectId = app.getOptions().getProjectId();
        FirebaseFirestore firestore = instances.get(projectId);
        if (firestore == null) {
            firestore = new FirebaseFirestore();
            instances.put(projectId, firestore);
        }
        return firestore;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized DocumentSnapshot read(String path) {
        return new DocumentSnapshot(documents.get(path));
    }

    /**
     * Merges fields into the document at path, objects into objects, and tells its listeners when
     * it changed. With mustExist, a missing document is left missing and false is returned.
     */
    synchronized boolean merge(String path, JsonObject fields, boolean mustExist) {
        JsonObject before = documents.get(path);
        if (before == null && mustExist) return false;
        JsonObject after = before == null ? new JsonObject() : before.deepCopy();
        merge(after, fields);
        documents.put(path, after);
        if (!after.equals(before)) {
            for (Registration registration : registrations) {
                if (registration.path.equals(path)) registration.deliver(after);
            }
        }
        return true;
    }

    private static void merge(JsonObject target, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            JsonElement old = target.get(field.getKey());
            if (old != null && old.isJsonObject() && field.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), field.getValue().getAsJsonObject());
            } else {
                target.add(field.getKey(), field.getValue().deepCopy());
            }
        }
    }

    synchronized ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        Registration registration = new Registration(path, listener);
        registrations.add(registration);
        registration.deliver(documents.get(path));
        return registration;
    }

    private synchronized void unlisten(Registration registration) {
        registrations.remove(registration);
    }

    private class Registration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean active = true;

        Registration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        void deliver(JsonObject data) {
            final DocumentSnapshot snapshot = new DocumentSnapshot(data);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (active) listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            active = false;
            unlisten(this);
        }
    }
}

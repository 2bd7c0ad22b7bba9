/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore): one in-memory
 * document to read, write and listen on. Writes are done at once; the task they give back is
 * complete.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonObject;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path));
    }

    /** Writes data's fields into the document, making it if missing (SetOptions.merge()). */
    public Task<Void> set(Object data, SetOptions options) {
        firestore.merge(path, FirebaseFirestore.GSON.toJsonTree(data).getAsJsonObject(), false);
        return Tasks.forResult(null);
    }

    /** Sets one field of the document; fails when there is no document. */
    public Task<Void> update(String field, Object value) {
        JsonObject fields = new JsonObject();
        fields.add(field, FirebaseFirestore.GSON.toJsonTree(value));
        if (!firestore.merge(path, fields, true)) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        }
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, listener);
    }
}

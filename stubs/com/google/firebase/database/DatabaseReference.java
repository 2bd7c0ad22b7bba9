/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a
 * location of an in-memory database to read, listen on and write. Writes are done at once; the
 * task they give back has succeeded.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Node.child(path, pathString));
    }

    /** A child under a new key, made from the time, so that children pushed later sort later. */
    public DatabaseReference push() {
        return child(Node.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, Node.fromValue(value)));
        return Tasks.forResult(null);
    }

    /** Sets each given child (a null value deletes it) and leaves the others as they are. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            values.put(Node.child(path, entry.getKey()), Node.fromValue(entry.getValue()));
        }
        database.write(values);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}

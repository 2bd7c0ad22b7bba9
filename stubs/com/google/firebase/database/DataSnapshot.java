/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): the data at
 * a location at one moment. getValue() gives maps, lists, String, Long, Double or Boolean;
 * getValue(Class) maps the data onto the class through its JSON form (gson).
 */
package com.google.firebase.database;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Node.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Node.toObject(node, valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}

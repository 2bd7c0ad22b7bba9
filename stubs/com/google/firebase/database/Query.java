/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database): a location of an
 * in-memory database, its children in key order or ordered by one child's value, to listen on.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;

    Query(FirebaseDatabase database, String path, String orderByChild) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener, true);
    }

    public Query orderByChild(String path) {
        return new Query(database, this.path, path);
    }

    public void keepSynced(boolean keepSynced) {
        // Every location of the in-memory tree is always current: there is nothing to keep synced.
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** The children of node in this query's order: by key, or by the ordering child, then key. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> children(Object node) {
        if (!(node instanceof Map)) return Collections.emptyList();
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderByChild != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byChild = Node.compare(Node.get(a.getValue(), orderByChild), Node.get(b.getValue(), orderByChild));
                    return byChild != 0 ? byChild : Node.KEYS.compare(a.getKey(), b.getKey());
                }
            });
        }
        return children;
    }
}

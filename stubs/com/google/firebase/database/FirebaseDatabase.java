/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): one
 * in-memory JSON tree per database URL, shared by every app of the process that names the URL.
 * A database starts from its seed, stubs/firebase/<host of the URL>.json (read from the working
 * directory, the project root), where there is one, else empty. Listeners are called on the main
 * looper, as the real client calls them: first with the current data, then after each change.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps one tree per database URL in a static map, and wraps each live listener in a Registration
 * that remembers the data it last sent. Each write replaces the given paths in the tree, then
 * re-reads every registration's location and posts either a value event or the computed child
 * events to the main looper. Unlike the real client, which syncs with a server, nothing leaves the
 * process and writes are finished before they return.
 */
public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;

    private FirebaseDatabase(String url) {
        File seed = new File("stubs/firebase", URI.create(url).getHost() + ".json");
        if (seed.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
                root = Node.fromJson(JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new DatabaseException("Can't read the seed " + seed + ": " + e.getMessage());
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        String key = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        FirebaseDatabase database = instances.get(key);
        if (database == null) {
            database = new FirebaseDatabase(key);
            instances.put(key, database);
        }
        return database;
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return getInstance(app.getOptions().getDatabaseUrl());
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public void setPersistenceEnabled(boolean isEnabled) {
        // The tree lives in memory for the life of the process: there is no disk cache to turn on.
    }

    /** Puts each value (a node, or null to delete) at its path, then tells the listeners once. */
    synchronized void write(Map<String, Object> valuesByPath) {
        for (Map.Entry<String, Object> entry : valuesByPath.entrySet()) {
            root = Node.with(root, Node.segments(entry.getKey()), 0, entry.getValue());
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.deliver(false);
        }
    }

    synchronized void addListener(Query query, Object listener, boolean forChildren, boolean once) {
        Registration registration = new Registration(query, listener, forChildren);
        if (!once) registrations.add(registration);
        registration.deliver(true);
    }

    synchronized void removeListener(Query query, Object listener, boolean forChildren) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.forChildren == forChildren
                    && registration.query.path.equals(query.path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** A listener on a query, with the data it was last told of. */
    private class Registration {
        final Query query;
        final Object listener;
        final boolean forChildren;
        Object value;
        volatile boolean active = true;

        Registration(Query query, Object listener, boolean forChildren) {
            this.query = query;
            this.listener = listener;
            this.forChildren = forChildren;
        }

        void deliver(boolean first) {
            Object now = Node.get(root, query.path);
            if (!first && Objects.equals(now, value)) return;
            final List<Event> events = forChildren ? childEvents(value, now)
                    : Collections.singletonList(new Event(Event.VALUE, new DataSnapshot(query.getRef(), now), null));
            value = now;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Event event : events) {
                        if (active) event.dispatch(listener);
                    }
                }
            });
        }

        /**
         * The child events that turn the old children into the new, in the query's order: each
         * names the key it follows as it stands after the events before it.
         */
        List<Event> childEvents(Object before, Object after) {
            List<Map.Entry<String, Object>> old = query.children(before);
            List<Map.Entry<String, Object>> now = query.children(after);
            List<String> order = new ArrayList<>();
            Map<String, Object> oldValues = new HashMap<>();
            for (Map.Entry<String, Object> child : old) {
                order.add(child.getKey());
                oldValues.put(child.getKey(), child.getValue());
            }
            Map<String, Object> nowValues = new HashMap<>();
            for (Map.Entry<String, Object> child : now) nowValues.put(child.getKey(), child.getValue());

            DatabaseReference ref = query.getRef();
            List<Event> events = new ArrayList<>();
            for (Map.Entry<String, Object> child : old) {
                if (!nowValues.containsKey(child.getKey())) {
                    order.remove(child.getKey());
                    events.add(new Event(Event.REMOVED, new DataSnapshot(ref.child(child.getKey()), child.getValue()), null));
                }
            }
            for (int i = 0; i < now.size(); i++) {
                String key = now.get(i).getKey();
                Object value = now.get(i).getValue();
                String previous = i == 0 ? null : now.get(i - 1).getKey();
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), value);
                int at = order.indexOf(key);
                if (at < 0) {
                    order.add(i, key);
                    events.add(new Event(Event.ADDED, snapshot, previous));
                    continue;
                }
                if (at != i) {
                    order.remove(at);
                    order.add(i, key);
                    events.add(new Event(Event.MOVED, snapshot, previous));
                }
                if (!value.equals(oldValues.get(key))) {
                    events.add(new Event(Event.CHANGED, snapshot, previous));
                }
            }
            return events;
        }
    }

    private static class Event {
        static final int VALUE = 0;
        static final int ADDED = 1;
        static final int CHANGED = 2;
        static final int REMOVED = 3;
        static final int MOVED = 4;

        final int type;
        final DataSnapshot snapshot;
        final String previousKey;

        Event(int type, DataSnapshot snapshot, String previousKey) {
            this.type = type;
            this.snapshot = snapshot;
            this.previousKey = previousKey;
        }

        void dispatch(Object listener) {
            switch (type) {
                case VALUE:
                    ((ValueEventListener) listener).onDataChange(snapshot);
                    break;
                case ADDED:
                    ((ChildEventListener) listener).onChildAdded(snapshot, previousKey);
                    break;
                case CHANGED:
                    ((ChildEventListener) listener).onChildChanged(snapshot, previousKey);
                    break;
                case REMOVED:
                    ((ChildEventListener) listener).onChildRemoved(snapshot);
                    break;
                default:
                    ((ChildEventListener) listener).onChildMoved(snapshot, previousKey);
                    break;
            }
        }
    }
}

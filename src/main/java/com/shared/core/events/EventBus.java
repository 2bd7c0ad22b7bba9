/*
 * Keeps one listener channel per integer id, made on first request and kept in a map guarded by
 * the bus's lock. Each channel holds its registrations in descending priority, and equal
 * priorities keep the order they were registered in. A post copies that list under the channel's
 * lock and then calls each listener without holding it. Listeners added or removed during a post
 * therefore take effect from the next post on. The int that onEvent returns is not used.
 */
package com.shared.core.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channels of listeners. A listener registers on a channel with a priority; {@link Channel#post}
 * delivers synchronously, on the posting thread, to the channel's listeners, highest priority first.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    private final Map<Integer, Channel> channels = new HashMap<>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    /**
     * Two callers asking for the same id at once get the same Channel, since lookup and insertion
     * happen under one lock.
     */
    public synchronized Channel forEvent(int channel) {
        Channel c = channels.get(channel);
        if (c == null) {
            c = new Channel();
            channels.put(channel, c);
        }
        return c;
    }

    public static final class Channel {

        private final List<Registration> registrations = new ArrayList<>();

        public synchronized void register(EventListener listener, int priority) {
            // Registering a listener again moves it to its new priority instead of adding a second
            // entry.
            unregister(listener);
            int i = 0;
            while (i < registrations.size() && registrations.get(i).priority >= priority) i++;
            // The new entry goes after every entry of equal or higher priority: with [5, 3],
            // priority 4 lands at index 1, giving [5, 4, 3], and another 3 goes last.
            registrations.add(i, new Registration(listener, priority));
        }

        public synchronized void unregister(EventListener listener) {
            // The loop walks backwards, so removing an entry doesn't skip the one after it;
            // listeners match by identity, not equals.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).listener == listener) registrations.remove(i);
            }
        }

        public void post(int event, Object data) {
            List<Registration> snapshot;
            synchronized (this) {
                snapshot = new ArrayList<>(registrations);
            }
            for (Registration r : snapshot) {
                r.listener.onEvent(event, data);
            }
        }
    }

    private static final class Registration {
        final EventListener listener;
        final int priority;

        Registration(EventListener listener, int priority) {
            this.listener = listener;
            this.priority = priority;
        }
    }
}

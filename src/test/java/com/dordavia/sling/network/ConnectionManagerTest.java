/*
 * Checks that connecting while the base URL points at a closed port reports a connecting state,
 * then a disconnected state, then an outcome, and leaves the manager disconnected. Both listeners
 * write to one list with channel prefixes, so the order of events across channels 4 and 15 is
 * compared as a single string.
 */
package com.dordavia.sling.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dordavia.sling.Waits;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.PreferenceStore;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private final List<String> events = new ArrayList<>();
    private final EventListener outcomes = (event, data) -> {
        // Outcome entries keep only the event number; the data is not recorded.
        events.add("15:" + event);
        return 3;
    };
    private final EventListener states = (event, data) -> {
        events.add("4:" + event + ":" + data);
        return 3;
    };

    @After
    public void tearDown() {
        // Both listeners leave the shared bus even when the assertion failed.
        EventBus.getInstance().forEvent(15).unregister(outcomes);
        EventBus.getInstance().forEvent(4).unregister(states);
    }

    @Test
    public void noAnswerLeavesTheUserDisconnected() throws Exception {
        EventBus.getInstance().forEvent(15).register(outcomes, 1);
        EventBus.getInstance().forEvent(4).register(states, 1);
        // Nothing listens on port 1.
        PreferenceStore.getInstance().putString("BASE_URL", "http://localhost:1/");
        ConnectionManager.getInstance().connect("learner1");
        // The wait ends at three entries. A fourth that had already arrived would make the
        // equality below fail.
        Waits.until(() -> events.size() >= 3, Duration.ZERO);
        assertEquals("[4:70:" + ConnectionState.CONNECTING + ", 4:37:" + ConnectionState.DISCONNECTED + ", 15:12]",
                events.toString());
        assertFalse(ConnectionManager.getInstance().isConnected());
    }
}

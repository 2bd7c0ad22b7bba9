/*
 * Checks that validating a well-formed Indian number, while the base URL points at a port with no
 * listener, ends in exactly one event 200 with null data on channel 8.
 */
package com.dordavia.sling.livechat;

import static org.junit.Assert.assertEquals;

import com.dordavia.sling.Waits;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.util.PreferenceStore;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    @Before
    public void setUp() throws Exception {
        OwnDatabase.open();
    }

    private final List<String> events = new ArrayList<>();
    private final EventListener screen = (event, data) -> {
        events.add(event + ":" + data);
        return 3;
    };

    @After
    public void tearDown() {
        // Unregistering in tearDown also runs when an assertion fails, so the listener never stays
        // on the shared bus.
        EventBus.getInstance().forEvent(8).unregister(screen);
    }

    @Test
    public void aValidNumberIsAskedAboutAndNoServerEndsIn200() throws Exception {
        LoginController login = LoginController.getInstance();
        login.setSelectedCountryIndex(login.getCountryIndex("IN"));
        EventBus.getInstance().forEvent(8).register(screen, 1);
        // Port 1 has no listener, so the request started by the validation cannot be answered.
        PreferenceStore.getInstance().putString("BASE_URL", "http://localhost:1/");
        login.validateMobileNumber("+91" + "9876543210");
        // The wait stops at the first event. The equality check then also fails if a second event
        // had already arrived.
        Waits.until(() -> !events.isEmpty(), Duration.ZERO);
        assertEquals("[200:null]", events.toString());
    }
}

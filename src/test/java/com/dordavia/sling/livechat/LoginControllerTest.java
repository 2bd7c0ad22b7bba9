package com.dordavia.sling.livechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dordavia.betterplace.R;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.util.PreferenceStore;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;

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
        EventBus.getInstance().forEvent(8).unregister(screen);
    }

    @Test
    public void aNumberOffTheCountrysPatternIsRefusedWithoutAskingTheServer() throws Exception {
        LoginController login = LoginController.getInstance();
        login.setSelectedCountryIndex(login.getCountryIndex("IN"));
        EventBus.getInstance().forEvent(8).register(screen, 1);

        // India's numbers are ten digits from 6 to 9.
        login.validateMobileNumber("+91" + "5123456789");
        assertEquals("[197:" + R.string.error_invalid_mobile_no + "]", events.toString());

        // A valid one is asked about; with no server it ends in 200.
        PreferenceStore.getInstance().putString("BASE_URL", "http://localhost:1/");
        events.clear();
        login.validateMobileNumber("+91" + "9876543210");
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[200:null]", events.toString());
    }
}

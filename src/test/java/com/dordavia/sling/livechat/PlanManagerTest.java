/*
 * Feeds PlanManager plan answers by posting them as an ApiResponse for REQUEST_GET_PLAN. It checks
 * how subscription status, subscription flag and expiry decide the premium, subscribed and
 * unlocked flags. The four answers run in order against one singleton, each replacing the
 * subscription of the one before.
 */
package com.dordavia.sling.livechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.database.OwnDatabase;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanManagerTest {

    @Before
    public void setUp() throws Exception {
        OwnDatabase.open();
    }

    /** The server's plans answer with the user's subscription to plan 7. */
    private static void answer(int status, int isSubscription, long expiry) {
        String body = "{\"timeStamp\":5,\"plans\":[{\"planId\":7,\"planDescription\":\"Gold\",\"planTypeId\":2}],"
                + "\"subscriptions\":[{\"planId\":7,\"productId\":111,\"planTypeId\":2,\"userPlanSubscriptionStatus\":"
                + status + ",\"isSubscription\":" + isSubscription + ",\"subscriptionExipryTs\":" + expiry + "}]}";
        // The assertions follow without any wait, so this post must reach PlanManager before it
        // returns.
        NotificationHelper.post(3, PlanManager.REQUEST_GET_PLAN, new ApiResponse(0, 200, body, PlanManager.REQUEST_GET_PLAN));
    }

    @Test
    public void onlyAnActiveSubscriptionBeforeItsExpiryCounts() {
        PreferenceStore.getInstance().putString("CHAT_SERVER_USER_NAME", "asha");
        PlanManager plans = PlanManager.getInstance();
        long now = System.currentTimeMillis();

        // Expiry one day ahead (86400000 ms), with status 1 and the subscription flag set: every
        // flag is true.
        answer(1, 1, now + 86400000L);
        assertEquals("Gold", plans.getPlanById(7).getPlanDescription());
        assertTrue(plans.isPremium());
        assertTrue(plans.isSubscribed());
        assertTrue(plans.isUnlocked());

        // With the subscription flag at 0 the user stays premium but not subscribed.
        answer(1, 0, now + 86400000L);
        assertTrue(plans.isPremium());
        assertFalse(plans.isSubscribed());

        // Expired one second ago, the same subscription gives neither premium nor unlocked.
        answer(1, 1, now - 1000);
        assertFalse(plans.isPremium());
        assertFalse(plans.isUnlocked());

        // Status 2 is not premium even with an unexpired subscription. Of the cases here, only
        // status 1 counts.
        answer(2, 1, now + 86400000L);
        assertFalse(plans.isPremium());
    }
}

package com.dordavia.sling.livechat;

import com.dordavia.sling.b.ApiClient;
import com.dordavia.sling.b.ApiEndpoints;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;

import java.util.HashMap;

/** The user's plans and subscriptions, as the server keeps them. */
public class PlanManager {

    /** The plans request; its answer comes back on channel 3 under this code. */
    public static final int REQUEST_GET_PLAN = 9150;

    private static final PlanManager instance = new PlanManager();

    /** Whether the answer to the last plans request is announced to the screens (108/109). */
    private boolean isNotifyUi = true;

    public static PlanManager getInstance() {
        return instance;
    }

    /**
     * Asks the server for the signed-in user's plans and subscriptions. With isResetTimestamp it
     * asks for all of them, else only for those changed since the PLANS_TIMESTAMP of the last
     * answer. Without a signed-in user nothing is asked, and the screens hear of the failure (109).
     */
    public void refresh(boolean isNotifyUi, boolean isResetTimestamp) {
        this.isNotifyUi = isNotifyUi;
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            if (isNotifyUi) {
                NotificationHelper.post(8, 109, null);
            }
            return;
        }
        long timestamp = isResetTimestamp ? 0 : PreferenceStore.getInstance().getLong("PLANS_TIMESTAMP", 0);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String jsonParam = JsonMapper.toJson(JsonMapper.buildObject(new String[] {"userName", "timeStamp"},
                new String[] {userName, "" + timestamp}));
        ApiClient.request(ApiEndpoints.Endpoint.POST_GET_PLAN.getUrl(), jsonParam, headers, REQUEST_GET_PLAN, false);
    }
}

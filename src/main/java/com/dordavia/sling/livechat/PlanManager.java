package com.dordavia.sling.livechat;

import android.util.Log;

import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.catalogue.ProductPlanMapping;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.user.PlanRepository;
import com.dordavia.sling.user.Rows;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.shared.core.logging.Logger;

/**
 * The user's plans and subscriptions, as the server keeps them: the plans (plan, fortumo_config,
 * product_plan_mapping) and the user's subscriptions (user_plan_subscription). A subscription
 * counts while its status is 1 (active) and it has not expired. The answer to a refresh goes on
 * channel 5: 108 stored, 109 failed.
 */
public class PlanManager implements EventListener {

    /** The plans request; its answer comes back on channel 3 under this code. */
    public static final int REQUEST_GET_PLAN = 9150;

    private static final PlanManager instance = new PlanManager();

    /** Whether the answer to the last plans request is announced to the screens (108/109). */
    private boolean isNotifyUi = true;

    private PlanManager() {
        EventBus.getInstance().forEvent(3).register(this, 1000);
    }

    public static PlanManager getInstance() {
        return instance;
    }

    /** Asks for the plans changed since the last answer, and announces the answer. */
    public void refresh() {
        refresh(true, false);
    }

    /**
     * Asks the server for the signed-in user's plans (those of the user's country) and subscriptions. With isResetTimestamp it
     * asks for all of them, else only for those changed since the PLANS_TIMESTAMP of the last
     * answer. Without a signed-in user nothing is asked, and the screens hear of the failure (109).
     */
    public void refresh(boolean isNotifyUi, boolean isResetTimestamp) {
        this.isNotifyUi = isNotifyUi;
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            if (isNotifyUi) {
                NotificationHelper.post(5, 109, null);
            }
            return;
        }
        long timestamp = isResetTimestamp ? 0 : PreferenceStore.getInstance().getLong("PLANS_TIMESTAMP", 0);
        String jsonParam = JsonMapper.toJson(JsonMapper.buildObject(new String[] {"userName", "timeStamp", "countryCode"},
                new String[] {userName, "" + timestamp, PreferenceStore.getInstance().getString("USER_COUNTRY", "")}));
        ApiClient.request(ApiEndpoints.Endpoint.POST_GET_PLAN.getUrl(), jsonParam, ApiClient.jsonHeaders(),
                REQUEST_GET_PLAN, false);
    }

    /** Whether the user has an active paid subscription of any kind. */
    public boolean isPremium() {
        return countActive("") > 0;
    }

    /** Whether the user has an active recurring subscription. */
    public boolean isSubscribed() {
        return countActive(" AND isSubscription = 1") > 0;
    }

    /** Whether the user may use courses: premium, or with a catalogue unlocked. */
    public boolean isUnlocked() {
        return isPremium() || Rows.count("SELECT COUNT(*) FROM user_catalogue WHERE userName = ? AND isCatalogueLocked = 0",
                UserSession.getInstance().getUserName()) > 0;
    }

    /** Whether an upgrade is sold for the catalogues as a whole (a catalogue subscription). */
    public boolean isUpgradeSupported() {
        return CatalogueSettings.getInstance().isCatalogueSubscription();
    }

    public boolean isTranslationEnabled() {
        return PreferenceStore.getInstance().getBoolean("IS_TRANSLATION_ENABLED", false);
    }

    public boolean isMeaningTranslationEnabled() {
        return PreferenceStore.getInstance().getBoolean("IS_MEANING_TRANSLATION_ENABLED", false);
    }

    /** The plan with the id, or null. */
    public Plan getPlanById(int planId) {
        for (Plan plan : PlanRepository.getInstance().getAllPlans()) {
            if (plan.getPlanId() == planId) {
                return plan;
            }
        }
        return null;
    }

    @Override
    public int onEvent(int event, Object data) {
        if (event != REQUEST_GET_PLAN) {
            return 3;
        }
        ApiResponse response = (ApiResponse) data;
        String userName = UserSession.getInstance().getUserName();
        boolean stored = false;
        if (response.getStatus() == 0 && response.getResponseCode() == 200 && StringUtils.isNotEmpty(userName)) {
            try {
                save(JsonParser.parseString((String) response.getBody()).getAsJsonObject(), userName);
                stored = true;
            } catch (JsonParseException | IllegalStateException | ClassCastException e) {
                Logger.log(Log.ERROR, "PlanManager", "Unreadable plans: " + e.getMessage());
            }
        }
        if (isNotifyUi) {
            NotificationHelper.post(5, stored ? 108 : 109, null);
        }
        return 1;
    }

    /**
     * Stores the plans answer: plans (with fortumoConfig), productPlanMappings, and the user's
     * subscriptions (rows of user_plan_subscription, flags as 0/1), then its timeStamp.
     */
    private void save(JsonObject answer, String userName) {
        if (answer.has("plans")) {
            for (JsonElement element : answer.getAsJsonArray("plans")) {
                Plan plan = JsonMapper.fromJson(element.toString(), Plan.class);
                Rows.replace("plan", plan);
                if (plan.getFortumoConfig() != null) {
                    Rows.replace("fortumo_config", plan.getFortumoConfig());
                }
            }
        }
        if (answer.has("productPlanMappings")) {
            for (JsonElement element : answer.getAsJsonArray("productPlanMappings")) {
                Rows.replace("product_plan_mapping", JsonMapper.fromJson(element.toString(), ProductPlanMapping.class));
            }
        }
        if (answer.has("subscriptions")) {
            for (JsonElement element : answer.getAsJsonArray("subscriptions")) {
                element.getAsJsonObject().addProperty("userName", userName);
                Rows.replace("user_plan_subscription", element);
            }
        }
        if (answer.has("timeStamp")) {
            PreferenceStore.getInstance().putLong("PLANS_TIMESTAMP", answer.get("timeStamp").getAsLong());
        }
    }

    private int countActive(String condition) {
        return Rows.count("SELECT COUNT(*) FROM user_plan_subscription WHERE userName = ? AND userPlanSubscriptionStatus = 1"
                + " AND subscriptionExipryTs > ?" + condition, UserSession.getInstance().getUserName(), System.currentTimeMillis());
    }
}

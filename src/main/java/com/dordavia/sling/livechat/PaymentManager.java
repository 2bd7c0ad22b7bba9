/*
 * Runs plan payments against the server and keeps the server's payment configuration. The
 * singleton listens on event channels 3 and 5: API answers come back on channel 3 under the
 * request codes below, and the plans-stored signal (108) triggers a new configuration request. The
 * configuration is kept as raw JSON under the PAYMENT_CONFIG preference and parsed again on every
 * getPaymentItems call. A payment needs a signed-in user: startPayment sends the request, and
 * onEvent passes the answer to onPaymentResult, which refreshes the plans on success.
 */
package com.dordavia.sling.livechat;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dordavia.betterplace.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.remote.ApiClient;
import com.dordavia.sling.remote.ApiEndpoints;
import com.dordavia.sling.remote.ApiResponse;
import com.dordavia.sling.remote.ResponseParser;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.payment.PaymentFactory;
import com.dordavia.sling.payment.PaymentRequest;
import com.dordavia.sling.ui.NotificationHelper;
import com.dordavia.sling.user.UserSession;
import com.dordavia.sling.util.JsonMapper;
import com.dordavia.sling.util.PreferenceStore;
import com.dordavia.sling.util.StringUtils;
import com.google.gson.annotations.SerializedName;
import com.shared.core.events.EventBus;
import com.shared.core.events.EventListener;
import com.shared.core.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Payments for plans through the server. The payment methods come from the server's payment
 * configuration, asked for whenever the plans arrive (108 on channel 5). A payment shows the
 * loading notice (225 on channel 8); a paid answer goes on channel 18 with a Bundle of the plan
 * and order, as 229 when the plan makes the user premium and 230 otherwise; any other answer is
 * 231 on channel 8 with the message to show.
 */
public final class PaymentManager implements EventListener {

    /**
     * Method names for startPayment: only SUBSCRIPTION adds a payment type to the request, and
     * only COUPON uses a different endpoint and request code.
     */
    public static final String METHOD_PAYTM = "PAYTM";
    public static final String METHOD_IN_APP = "IN_APP";
    public static final String METHOD_COUPON = "COUPON";
    public static final String METHOD_FORTUMO = "FORTUMO";
    public static final String METHOD_SUBSCRIPTION = "SUBSCRIPTION";

    /**
     * The request codes given to ApiClient.request; the answer comes back to onEvent with the same
     * code as its event, so they must not clash with other codes on channel 3.
     */
    public static final int REQUEST_PAYMENT = 9170;
    public static final int REQUEST_COUPON = 9171;
    public static final int REQUEST_PAYMENT_CONFIG = 9172;

    private static final String TAG = "PaymentManager";
    /**
     * Created eagerly, so the constructor's registrations are in place once the class is
     * initialized.
     */
    private static final PaymentManager instance = new PaymentManager();

    private PaymentManager() {
        EventBus.getInstance().forEvent(3).register(this, 1000);
        EventBus.getInstance().forEvent(5).register(this, 1000);
    }

    public static PaymentManager getInstance() {
        return instance;
    }

    /** The payment methods of the last payment configuration, empty before one arrived. */
    public ArrayList<PaymentItem> getPaymentItems() {
        // A missing preference gives "" and a config with no paymentItems gives an empty list;
        // wrapping Arrays.asList in an ArrayList lets callers add or remove items.
        PaymentConfig config = ResponseParser.parse(PaymentConfig.class,
                PreferenceStore.getInstance().getString("PAYMENT_CONFIG", ""));
        return config == null || config.paymentItems == null ? new ArrayList<PaymentItem>()
                : new ArrayList<>(Arrays.asList(config.paymentItems));
    }

    /** What the payment is for, as the payment page shows it: the plan's description. */
    public static String getPaymentDescription(String planId) {
        // The digits check guards parseInt; for example "abc", an unknown id or a plan with no
        // description all fall back to "<app name> plan abc".
        Plan plan = StringUtils.isDigitsOnly(planId) ? PlanManager.getInstance().getPlanById(Integer.parseInt(planId)) : null;
        return plan != null && StringUtils.isNotEmpty(plan.getPlanDescription()) ? plan.getPlanDescription()
                : UtterApp.appContext.getString(R.string.app_name) + " plan " + planId;
    }

    /** Starts a payment by one of the METHOD_ constants; false when it can't be started. */
    public boolean startPayment(String method, PaymentRequest request, Activity activity) {
        String userName = UserSession.getInstance().getUserName();
        // Returns false before posting the loading notice, so nothing is shown when there is no
        // request or no signed-in user.
        if (request == null || StringUtils.isEmpty(userName)) {
            return false;
        }
        // Only subscriptions derive a payment type from the request's subscription type; every
        // other method sends null.
        String paymentType = METHOD_SUBSCRIPTION.equals(method)
                ? PaymentFactory.getInstance().getPaymentType(request.getSubscriptionType()) : null;
        request.setPayment(method, paymentType, userName);
        NotificationHelper.post(8, 225, null);
        boolean isCoupon = METHOD_COUPON.equals(method);
        // Coupons go to the recharge-coupon endpoint under REQUEST_COUPON, and everything else
        // goes to initiate-payment under REQUEST_PAYMENT; onEvent handles both answers the same
        // way.
        ApiClient.request(isCoupon ? ApiEndpoints.Endpoint.POST_RECHARGE_COUPON.getUrl()
                        : ApiEndpoints.Endpoint.POST_INITIATE_PAYMENT.getUrl(),
                JsonMapper.toJson(request), ApiClient.jsonHeaders(), isCoupon ? REQUEST_COUPON : REQUEST_PAYMENT, true);
        // True means only that the request was sent; the outcome arrives later as 229, 230 or 231.
        return true;
    }

    @Override
    public int onEvent(int event, Object data) {
        switch (event) {
            case 108:
                // Each time plans are stored, the configuration is asked for again; 3 is returned,
                // as for events this class does not handle.
                requestPaymentConfig();
                return 3;
            case REQUEST_PAYMENT_CONFIG: {
                ApiResponse response = (ApiResponse) data;
                // The body is stored only if it parses, so a failed or unreadable answer keeps the
                // previous configuration.
                if (response.getStatus() == 0 && response.getResponseCode() == 200
                        && ResponseParser.parse(PaymentConfig.class, (String) response.getBody()) != null) {
                    PreferenceStore.getInstance().putString("PAYMENT_CONFIG", (String) response.getBody());
                } else {
                    Logger.log(Log.ERROR, TAG, "Payment configuration not received");
                }
                return 1;
            }
            case REQUEST_PAYMENT:
            case REQUEST_COUPON:
                onPaymentResult((ApiResponse) data);
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Without a signed-in user nothing is sent and the stored configuration stays as it was; an
     * unset USER_COUNTRY is sent as "".
     */
    private void requestPaymentConfig() {
        String userName = UserSession.getInstance().getUserName();
        if (StringUtils.isEmpty(userName)) {
            return;
        }
        ApiClient.request(ApiEndpoints.Endpoint.POST_PAYMENT_CONFIG.getUrl(),
                JsonMapper.toJson(JsonMapper.buildObject(new String[] {"userName", "countryCode"},
                        new String[] {userName, PreferenceStore.getInstance().getString("USER_COUNTRY", "")})),
                ApiClient.jsonHeaders(), REQUEST_PAYMENT_CONFIG, false);
    }

    private void onPaymentResult(ApiResponse response) {
        // The body is parsed only when the request itself went through (status 0); otherwise
        // result stays null.
        PaymentResult result = response.getStatus() == 0
                ? ResponseParser.parse(PaymentResult.class, (String) response.getBody()) : null;
        // Success needs status 0, HTTP 200, a parseable body and paymentStatus exactly "PAID".
        // PlanManager.refresh announces its own 108 or 109, and a 108 brings a new configuration
        // request.
        if (response.getStatus() == 0 && response.getResponseCode() == 200 && result != null
                && "PAID".equals(result.paymentStatus)) {
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_PLAN_ID", result.planId);
            bundle.putString("EXTRA_ORDER_ID", result.orderId);
            PlanManager.getInstance().refresh();
            NotificationHelper.post(18, result.isPremium ? 229 : 230, bundle);
            return;
        }
        // The server's message wins when there is one. Otherwise status 0 (the server was reached,
        // for example HTTP 500 with no body) gives "something went wrong", and any other status
        // gives "not connected".
        String message = result != null && StringUtils.isNotEmpty(result.message) ? result.message
                : UtterApp.appContext.getString(response.getStatus() == 0 ? R.string.msg_something_went_wrong
                : R.string.msg_not_connected_to_internet);
        NotificationHelper.post(8, 231, message);
    }

    /**
     * The shape of the stored PAYMENT_CONFIG JSON.
     */
    private static class PaymentConfig {
        @SerializedName("paymentItems")
        PaymentItem[] paymentItems;
    }

    /** The server's answer to a payment or coupon: PAID or another status, with its message. */
    private static class PaymentResult {
        @SerializedName("paymentStatus")
        String paymentStatus;
        @SerializedName("message")
        String message;
        @SerializedName("planId")
        String planId;
        @SerializedName("orderId")
        String orderId;
        /**
         * When the answer has no isPremium it keeps the default false, so a paid answer goes out
         * as 230.
         */
        @SerializedName("isPremium")
        boolean isPremium;
    }
}

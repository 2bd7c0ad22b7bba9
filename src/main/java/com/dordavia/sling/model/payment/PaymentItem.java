package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

/** A payment method the server offers for plans, from its payment configuration. */
public class PaymentItem {

    /** 1 Paytm, 2 in-app, 3 coupon, 4 Fortumo, 5 to 8 subscriptions (see UpgradePlanFragment). */
    @SerializedName("paymentMethodId")
    private int paymentMethodId;
    @SerializedName("name")
    private String name;

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getName() {
        return name;
    }
}

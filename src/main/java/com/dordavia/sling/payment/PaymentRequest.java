package com.dordavia.sling.payment;

import com.dordavia.sling.model.payment.FortumoConfig;
import com.google.gson.annotations.SerializedName;

/** What a payment is for and who pays, as sent to the server's payment endpoints. */
public class PaymentRequest {

    @SerializedName("paymentMethod")
    private String paymentMethod;
    @SerializedName("paymentType")
    private String paymentType;
    @SerializedName("userName")
    private String userName;
    @SerializedName("planId")
    private String planId;
    @SerializedName("description")
    private String description;
    @SerializedName("userId")
    private String userId;
    /** For the subscription method, in hundredths (see UpgradePlanFragment.buildPaymentRequest). */
    @SerializedName("amount")
    private String amount;
    @SerializedName("email")
    private String email;
    @SerializedName("mobileNumber")
    private String mobileNumber;
    @SerializedName("subscriptionType")
    private int subscriptionType = -1;
    /** The in-app product; for the coupon method, the coupon code. */
    @SerializedName("skuId")
    private String skuId;
    @SerializedName("fortumoConfig")
    private FortumoConfig fortumoConfig;

    public PaymentRequest(FortumoConfig fortumoConfig, String planId) {
        this.fortumoConfig = fortumoConfig;
        this.planId = planId;
    }

    public PaymentRequest(String skuId, String planId) {
        this.skuId = skuId;
        this.planId = planId;
    }

    public PaymentRequest(String description, String userId, String amount, String email, String mobileNumber,
                          String planId) {
        this.description = description;
        this.userId = userId;
        this.amount = amount;
        this.email = email;
        this.mobileNumber = mobileNumber;
        this.planId = planId;
    }

    public PaymentRequest(String description, String userId, String amount, String email, String mobileNumber,
                          String planId, int subscriptionType) {
        this(description, userId, amount, email, mobileNumber, planId);
        this.subscriptionType = subscriptionType;
    }

    public int getSubscriptionType() {
        return subscriptionType;
    }

    /** Set when the payment starts: the method, the subscription's payment type and the payer. */
    public void setPayment(String paymentMethod, String paymentType, String userName) {
        this.paymentMethod = paymentMethod;
        this.paymentType = paymentType;
        this.userName = userName;
    }
}

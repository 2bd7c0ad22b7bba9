package com.dordavia.sling.payment;

/** The payment types of the subscription method, by the subscription type the screens pass. */
public final class PaymentFactory {

    private static final String[] TYPES = {"CARD", "NET_BANKING", "UPI", "WALLET"};
    private static final PaymentFactory instance = new PaymentFactory();

    private PaymentFactory() {
    }

    public static PaymentFactory getInstance() {
        return instance;
    }

    /** The payment type a subscription is charged by: 0 card, 1 net banking, 2 UPI, 3 wallet. */
    public String getPaymentType(int subscriptionType) {
        if (subscriptionType < 0 || subscriptionType >= TYPES.length) {
            throw new IllegalArgumentException("Unknown subscription type " + subscriptionType);
        }
        return TYPES[subscriptionType];
    }
}

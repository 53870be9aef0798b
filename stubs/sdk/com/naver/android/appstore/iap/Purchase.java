// Stand-in for a Naver in-app purchase (com.naver.android.appstore.iap.Purchase).
package com.naver.android.appstore.iap;

/**
 * Holds just the two ids given at construction.
 */
public class Purchase {
    private final String orderId;
    private final String paymentSeq;

    public Purchase(String orderId, String paymentSeq) {
        this.orderId = orderId;
        this.paymentSeq = paymentSeq;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }
}

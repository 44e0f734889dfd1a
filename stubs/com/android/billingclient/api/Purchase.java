// Stand-in for Google Play Billing (see BillingClient): a purchase kept in the store.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productType;
    boolean acknowledged;
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    Purchase(String productType, String productId, String orderId, String purchaseToken, String originalJson, String signature) {
        this.productType = productType;
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public int getPurchaseState() {
        // This is always PURCHASED here, while Play Billing can also report a pending or
        // unspecified state.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }
}

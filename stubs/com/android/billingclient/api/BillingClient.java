// Stand-in for Google Play Billing's client. The served library only talks to the Play Store's
// billing service, which no machine here has. This one keeps one store, shared by every client:
// a catalog, the purchases, a "paid" switch (off, so purchases are cancelled) and an "available"
// switch (on). Every call answers at once on the caller's thread. addProduct, setPaid and
// setAvailable are for tests only; the program never calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final Set<BillingClientStateListener> connected = new LinkedHashSet<>();
    private static boolean paid = false;
    private static boolean available = true;
    private static int orderCount = 0;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here, while the library's option makes the client reconnect on its own
         * after a disconnect.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test only: puts a product into the store's catalog. */
    public static void addProduct(String productId, String productType, String formattedPrice) {
        catalog.put(productId, new ProductDetails(productId, productType, formattedPrice));
    }

    /** Test only: whether the user pays when a purchase flow is launched. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test only: taking the store away disconnects every connected client. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
        if (!isAvailable) {
            List<BillingClientStateListener> lost = new ArrayList<>(connected);
            connected.clear();
            for (BillingClientStateListener stateListener : lost) {
                stateListener.onBillingServiceDisconnected();
            }
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (!available) {
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE));
            return;
        }
        connected.add(stateListener);
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as unsupported here, whereas the library answers for each
        // feature.
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = catalog.get(product.productId);
            // A product that is not in the catalog, or whose type differs, is silently left out of
            // the result.
            if (details != null && details.productType.equals(product.productType)) {
                found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = buy(activity, params);
        if (result.getResponseCode() != BillingResponseCode.OK) {
            listener.onPurchasesUpdated(result, null);
        }
        return result;
    }

    private BillingResult buy(Activity activity, BillingFlowParams params) {
        if (params.productDetailsParamsList.isEmpty()) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        // Only the first product in the list is bought, and any others are ignored.
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        ProductDetails details = item.productDetails;
        if (find(null, details.getProductId()) != null) {
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        // A subscription is bought through one of its offers.
        if (details.offerToken != null && !details.offerToken.equals(item.offerToken)) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        if (!paid) {
            return new BillingResult(BillingResponseCode.USER_CANCELED);
        }
        try {
            orderCount++;
            String orderId = "GPA.0000-" + orderCount;
            String token = UUID.randomUUID().toString();
            String originalJson = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", activity.getPackageName())
                    .put("productIds", new JSONArray().put(details.getProductId()))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .toString();
            // The signature is a Base64 SHA-256 digest of the JSON rather than the RSA signature
            // Google Play issues, so a public-key check of it will not pass.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes());
            Purchase purchase = new Purchase(details.productType, details.getProductId(), orderId, token,
                    originalJson, Base64.getEncoder().encodeToString(digest));
            purchases.add(purchase);
            BillingResult result = new BillingResult(BillingResponseCode.OK);
            listener.onPurchasesUpdated(result, Collections.singletonList(purchase));
            return result;
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(params.productType)) {
                found.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken, null);
        if (purchase != null) {
            purchases.remove(purchase);
        }
        responseListener.onConsumeResponse(resultFor(purchase), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken, null);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(resultFor(purchase));
    }

    private static BillingResult resultFor(Purchase purchase) {
        return new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    /** The stored purchase with this token, or else of this product. */
    private static Purchase find(String token, String productId) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(token) || purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }
}

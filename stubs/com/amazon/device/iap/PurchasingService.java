// Stand-in for the Amazon Appstore In-App Purchasing SDK, which no registry serves. It keeps one
// store: the registered listener, one signed-in sandbox user, a catalog, the receipts, a "paid"
// switch (off, so purchases fail) and an "available" switch (on; off, every request answers
// NOT_SUPPORTED). Each request answers the listener at once on the caller's thread. addProduct,
// setPaid and setAvailable are for tests only; the program never calls them.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final UserData user = new UserData("amzn1.account.sandbox", "US");
    private static final Map<String, Product> catalog = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static PurchasingListener listener;
    private static boolean paid = false;
    private static boolean available = true;
    private static int receiptCount = 0;

    private PurchasingService() {
    }

    /** Test only: puts a product into the store's catalog. */
    public static void addProduct(String sku, ProductType productType, String price) {
        catalog.put(sku, new Product(sku, productType, price));
    }

    /** Test only: whether the user pays when a purchase is made. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Test only: whether the store answers requests. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        listener.onUserDataResponse(new UserDataResponse(requestId,
                available ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.NOT_SUPPORTED, user));
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        Map<String, Product> found = null;
        if (available) {
            found = new HashMap<>();
            for (String sku : skus) {
                if (catalog.containsKey(sku)) {
                    found.put(sku, catalog.get(sku));
                }
            }
        }
        listener.onProductDataResponse(new ProductDataResponse(
                available ? ProductDataResponse.RequestStatus.SUCCESSFUL : ProductDataResponse.RequestStatus.NOT_SUPPORTED, found));
        return new RequestId();
    }

    /**
     * The reset flag is ignored and every call returns all receipts still stored, while the SDK
     * returns only updates since the previous call unless reset is true.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                available ? PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL : PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED,
                user, available ? new ArrayList<>(receipts) : null, false));
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        Product product = catalog.get(sku);
        Receipt receipt = null;
        PurchaseResponse.RequestStatus status;
        if (!available) {
            status = PurchaseResponse.RequestStatus.NOT_SUPPORTED;
        } else if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (product.getProductType() != ProductType.CONSUMABLE && held(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (!paid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receiptCount++;
            receipt = new Receipt("receipt-" + receiptCount, sku, product.getProductType(), false);
            receipts.add(receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        listener.onPurchaseResponse(new PurchaseResponse(requestId, status, user, receipt));
        return requestId;
    }

    /** A fulfilled consumable's receipt leaves the store; any other receipt stays. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (!available || result != FulfillmentResult.FULFILLED) {
            return;
        }
        for (Receipt receipt : receipts) {
            if (receipt.getReceiptId().equals(receiptId) && receipt.getProductType() == ProductType.CONSUMABLE) {
                receipts.remove(receipt);
                return;
            }
        }
    }

    private static boolean held(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Fronts Amazon in-app purchasing for a Unity game through one shared instance that forwards the
 * game's requests to PurchasingService and answers price and subscription queries from stored
 * state. onCreate must run before setup, startPurchase or the subscription lookup, because it
 * builds the AmazonIapManager those calls use and registers the listener. Results arrive
 * asynchronously on the listener, which passes them to the manager. The manager pushes the product
 * map back here through SetProductionMap and reports outcomes to Unity.
 */
package com.pridelor.iap.amazon;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonBillingHandler {
    static final String TAG         = "AmazonBillingHandler";
    private Activity m_activity = null;
    /**
     * Null until the first product data response; a failed response sets it back to null, so
     * purchases and price lookups then fail for every SKU.
     */
    private Map<String, Product> m_productMap;
    private String m_curProductionID = "";
    private AmazonIapManager m_iapManager;

    private static AmazonBillingHandler m_instance;

    private AmazonBillingHandler() {
    }

    public static AmazonBillingHandler GetInstance() {
        if (m_instance == null) {
            m_instance = new AmazonBillingHandler();
        }
        return m_instance;
    }
    
    public void onCreate(Activity activity) {
        Log.d(TAG, "[IAP] onCreate!");
        m_activity = activity;
        m_iapManager = new AmazonIapManager(this, m_activity.getApplicationContext());
        AmazonPurchasingListener purchasingListener  = new AmazonPurchasingListener(m_iapManager);
        // Must happen before setup issues its requests, since their responses are delivered to
        // this listener.
        PurchasingService.registerListener(m_activity.getApplicationContext(), purchasingListener);
    }

    public void setup(final String unitCallBackName, final Activity activity) {
        Log.d(TAG, "[IAP] onCreate：" + unitCallBackName);
        m_iapManager.SetUnityObjName(unitCallBackName);
        // Both requests answer asynchronously: the user data response sets the user id and loads
        // saved subscriptions, and the purchase updates response replays receipts to Unity as lost
        // transactions; false asks only for updates since the last sync point.
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
    }

    public void getProducts(final String productNameList) {
        Log.d(TAG, "[IAP] requestProducts " + productNameList);
        // Example: "gem_small,gem_big,gem_small" becomes two SKUs once the set drops the
        // duplicate; spaces around commas stay part of the SKU.
        List<String> productList = new ArrayList<>(Arrays.asList(productNameList.split(",")));
        final Set<String> productSkus = new HashSet<String>();
        for (String productName : productList) {
            productSkus.add(productName);
        }
        PurchasingService.getProductData(productSkus);
    }
    
    public void startPurchase(String productID) {
        Log.d(TAG, "[IAP] Purchase android java: " + productID);
        if (m_productMap == null || !m_productMap.containsKey(productID)) {
            // user data may not have been received yet, or its request failed
            UserIapData userIapData = m_iapManager.getUserIapData();
            m_iapManager.purchaseFailed(productID, "ItemNotOwned", userIapData != null ? userIapData.getAmazonUserId() : null);
            Log.d(TAG, "[IAP] can't find Purchasing productionID " + productID);
            return;
        }
        m_curProductionID = productID;
        PurchasingService.purchase(productID);
    }

    public boolean consume(String productID, String orderID)        {
        Log.d(TAG, "[IAP] consume order_id:" + orderID);
        // A null or unknown product, or no product data yet, is reported to Amazon as UNAVAILABLE
        // instead of FULFILLED; either way the call returns true.
        if (productID == null || m_productMap == null || m_productMap.containsKey(productID) == false) {
            PurchasingService.notifyFulfillment(orderID, FulfillmentResult.UNAVAILABLE);
            return true;
        }
        PurchasingService.notifyFulfillment(orderID, FulfillmentResult.FULFILLED);
        return true;
    }

    public String getLocalizePrice(String productID) {
        if (m_productMap == null || !m_productMap.containsKey(productID)) {
            return "";
        }
        return m_productMap.get(productID).getPrice();
    }

    public String GetSubsProductionOrderID(String productID) {
        return m_iapManager.getSubscriptionReceiptIDBySku(productID);
    }

    /**
     * Always reports nothing pending; pending receipts reach Unity as lost transactions when
     * purchase updates arrive instead.
     */
    public boolean hasUnfinishedTransaction(String productID)
    {
        return false;
    }

    public String getNextUnFinishedTransaction()
    {
        return null;
    }

    public void SetProductionMap(Map<String, Product> productMap)
    {
        m_productMap = productMap;
    }
}

/*
 * Turns Amazon purchasing results into JSON messages for a named Unity object and keeps a per-user
 * record of subscription receipts. The listener feeds it user ids, product data and receipts.
 * Product data is handed back to the billing handler and reported as a true or false callback,
 * while receipts become OnPurchaseSuccess, OnPurchaseFail or OnReceiveLostTransaction messages.
 * Subscription receipts are stored as a SKU-to-receipt-id JSON map in SharedPreferences named
 * after the user id, and that map is reloaded into UserIapData whenever the user id changes.
 * SetUnityObjName should be called before results arrive, since every message is addressed to that
 * name.
 */
package com.pridelor.iap.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonIapManager {
    private static final String TAG            = "AmazonIAPManager";
    private static final String SUB_MAP = "Sub_Map";
    private final AmazonBillingHandler m_handler;
    private String m_unityObjName;
    private final Context context;
    private UserIapData userIapData;
    public AmazonIapManager(final AmazonBillingHandler handler,
                                final Context context) {
        this.m_handler = handler;
        this.context = context;
    }

    public void SetUnityObjName(String unityObjName) {
        m_unityObjName = unityObjName;
    }

    /**
     * A null id clears the cached user data; a new or different id replaces it with data loaded
     * from storage, while the same id keeps the current object without rereading its map.
     */
    public void setAmazonUserId(final String amazonUserId, final String marketplace) {
        if (amazonUserId == null) {
            if (this.userIapData != null) {
                this.userIapData = null;
            }
        } else if (this.userIapData == null || !amazonUserId.equals(this.userIapData.getAmazonUserId())) {
            this.userIapData = reloadUserData(amazonUserId, marketplace);
        }
    }

    public void handleProductData(final Map<String, Product> productDataMap) {
        m_handler.SetProductionMap(productDataMap);
        if(productDataMap == null){
            UnityPlayer.UnitySendMessage(m_unityObjName, "RequestProductsCallback", "false");
        }else {
            // A successful but empty product map is reported as "false", the same as a failure.
            UnityPlayer.UnitySendMessage(m_unityObjName, "RequestProductsCallback", productDataMap.size() > 0 ? "true" : "false");
        }
    }

    /**
     * Each receipt from a purchase updates response is sent to Unity as a lost transaction,
     * whatever its type; subscription receipts are also recorded.
     */
    public void handleUpdateReceipt(final List<Receipt> receipts, UserData userData) {
        for(int i = 0; i < receipts.size(); i++){
            Receipt receipt = receipts.get(i);
            purchaseLost(receipt,userData.getUserId());
            if(receipt.getProductType() == ProductType.SUBSCRIPTION){
                saveSubscriptionRecord(receipt, userData.getUserId());
            }
        }
    }

    public void handleReceipt(final Receipt receipt, UserData userData) {
        // Canceled receipts report "Cancelled" and are not recorded; others record subscriptions
        // before reporting success.
        if(receipt.isCanceled()){
            //pay cancel
            purchaseFailed(receipt.getSku(), "Cancelled", userData.getUserId());
            return;
        }
        if(receipt.getProductType() == ProductType.SUBSCRIPTION){
            saveSubscriptionRecord(receipt, userData.getUserId());
        }
        purchaseSuccess(receipt,userData.getUserId());
    }

    public void purchaseSuccess(final Receipt receipt, final String amazonUserId) {
        String jsonStr = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("productionID", receipt.getSku());
            // The receipt id goes under both sorderId and receipt; consume hands the order id it
            // receives to notifyFulfillment, which takes a receipt id.
            obj.put("sorderId", receipt.getReceiptId());
            obj.put("receipt",  receipt.getReceiptId());
            obj.put("iap_user_id",amazonUserId);
            jsonStr = obj.toString();
            Log.d(TAG, "[IAP] JsonString: " + jsonStr);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        // If building the JSON fails, Unity still gets the message, with an empty string as its
        // payload.
        UnityPlayer.UnitySendMessage(m_unityObjName, "OnPurchaseSuccess", jsonStr);
    }

    public void purchaseFailed(final String sku, final String errorType, final String amazonUserId) {
        String jsonStr = "";
        try {
            JSONObject obj = new JSONObject();
            // Failure payloads use productId rather than productionID; a null SKU or user id makes
            // org.json leave that key out.
            obj.put("productId", sku);
            obj.put("failCode", errorType);
            obj.put("iap_user_id",amazonUserId);
            jsonStr = obj.toString();
            Log.d(TAG, "[IAP] JsonString: " + jsonStr);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        UnityPlayer.UnitySendMessage(m_unityObjName, "OnPurchaseFail", jsonStr);
    }

    public void purchaseLost(final Receipt receipt, String amazonUserID) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("productionID", receipt.getSku());
            jsonObj.put("sorderId", receipt.getReceiptId());
            jsonObj.put("receipt",  receipt.getReceiptId());
            jsonObj.put("iap_user_id", amazonUserID);
            String jsonString = jsonObj.toString();
            Log.d(TAG, "[IAP] JsonString: " + jsonString);
            // Unlike success and failure, nothing is sent if the JSON cannot be built.
            UnityPlayer.UnitySendMessage(m_unityObjName, "OnReceiveLostTransaction", jsonString);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * @return the userIapData
     */
    public UserIapData getUserIapData() {
        return userIapData;
    }

    private UserIapData reloadUserData(final String amazonUserId, final String marketplace) {
        final UserIapData userIapData = new UserIapData(amazonUserId, marketplace);
        // Each Amazon user gets its own preferences file, for example user id "abc" uses
        // "Subscription_abc"; a missing record defaults to an empty JSON object.
        final SharedPreferences userSPreferences = context.getSharedPreferences("Subscription_" + amazonUserId, Context.MODE_PRIVATE);
        final String subRecord = userSPreferences.getString(SUB_MAP, "{}");
        try {
            // If the stored string is not valid JSON, the map is left unset and the user data is
            // still returned.
            userIapData.SetSubMap(new JSONObject(subRecord));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userIapData;
    }

    private void saveSubscriptionRecord(final Receipt receipt, final String amazonUserId) {
        // The whole map is written back each time, keyed by SKU, so a newer receipt for the same
        // SKU replaces the older one; any error is only logged and the purchase flow continues.
        if (receipt != null && amazonUserId != null) {
            try {
                final SharedPreferences userSPreferences = context.getSharedPreferences("Subscription_" + amazonUserId, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = userSPreferences.edit();
                JSONObject subs = userIapData.GetSubMap();
                if(subs == null){
                    subs = new JSONObject();
                }
                subs.put(receipt.getSku(), receipt.getReceiptId());
                editor.putString(SUB_MAP, subs.toString());
                editor.commit();
            } catch (Throwable e) {
                Log.e(TAG, "failed to save user iap data:");
            }
        }
    }

    public String getSubscriptionReceiptIDBySku(final String sku){
        String receiptID = null;
        if(userIapData != null) {
            if(userIapData.GetSubMap() != null) {
                try {
                    // JSONObject.get throws for an absent SKU; the exception is caught, so the
                    // result stays null.
                    receiptID = userIapData.GetSubMap().get(sku).toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return receiptID;
    }
}

/*
 * Connects a Unity game to Google Play Billing through one shared handler that owns a single
 * BillingClient, loads product details, starts purchase flows and finishes or recovers
 * transactions. Each outcome goes back to the game as a UnityPlayer.UnitySendMessage call to the
 * "Boot" object, often as a JSON string. setup must run first because it builds the client that
 * every connect and query call goes through. Until the state listener sets m_isBillingStateOK, the
 * public methods only start a reconnect and return. requestProducts fills m_productDetailMap and
 * m_subsProductionIDSet, and launchBilling, getLocalizePrice and finishTransactionById rely on
 * both being filled before they run.
 */
package com.pridelor.matchcity.sdk.gpBilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingHandler {
    static final String TAG = "GPBillingHandler";
    /**
     * Created lazily by GetInstance and shared by every caller for the life of the process.
     */
    private static GooglePlayBillingHandler m_instance;
    private Activity m_activity;
    /**
     * Created and registered with the Application only on the first setup call, so a later setup
     * reuses it rather than registering a second set of lifecycle callbacks.
     */
    private GooglePlayBillingLifecycle m_lifecycle;
    /**
     * Replaced on every setup call; setup must have run before any method that connects or
     * queries, because they all reach through this client.
     */
    private BillingClient m_billingClient;

    // 用于保存商品ID映射信息的Map
    private Map<String, ProductDetails> m_productDetailMap = new HashMap<>();
    // 用于保存订阅商品列表
    private HashSet<String> m_subsProductionIDSet;
    // 用于保存请求商品列表时批量请求类信息
    private HashMap<String, ProductionRequestData> m_curProductionRequestTypes;

    // 购买是否已经准备就绪
    private boolean m_isBillingStateOK;
    // 当前商品ID
    private String m_curProductionID;

    // 购买结果回调函数
    private PurchasesUpdatedListener m_purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Called by the billing client after a flow started by launchBilling. The game is told the
        // product in m_curProductionID, not the IDs inside the Purchase. On OK, only PURCHASED and
        // unacknowledged purchases count, so a PENDING purchase sends neither success nor failure.
        // An OK result with a null list skips the first branch, matches none of the named codes,
        // and is reported as a failure whose code is the OK code as text.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // 购买成功
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                // 只处理第一个符合条件的购买
                for (int i = 0; i < purchases.size(); i ++)
                {
                    Purchase purchase = purchases.get(i);
                    // 只处理用户有权访问的购买
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){
                        // 回调购买完成
                        PurchaseSuccess(m_curProductionID, purchase.getOrderId(), purchase.getOriginalJson(), purchase.getPurchaseToken(), purchase.getSignature());
                        // Stops after the first qualifying purchase, so one update sends at most
                        // one OnPurchaseSuccess even when the list holds several.
                        break;
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                PurchaseFailed(m_curProductionID, "Cancelled");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                PurchaseFailed(m_curProductionID, "ItemAlreadyOwned");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                PurchaseFailed(m_curProductionID, "ItemNotOwned");
            } else {
                // Any other response code is sent as its decimal text, for example a code of 6
                // becomes the failCode "6".
                PurchaseFailed(m_curProductionID, Integer.toString(billingResult.getResponseCode()));
            }
        }
    };


    /**
     * Receives the async result of startConnection and the later disconnect notice, and keeps
     * m_isBillingStateOK matching what the game was last told.
     */
    private BillingClientStateListener m_billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.d(TAG, "BillingStateOK " + billingResult.getResponseCode());
            if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                m_isBillingStateOK = true;
                UnityPlayer.UnitySendMessage("Boot", "ConnectBillingServerCallback", "true");
                Log.d(TAG, "BillingStateOK");
            }
            else {
                // 无法连接至google play，提供用户重试
                UnityPlayer.UnitySendMessage("Boot", "ConnectBillingServerCallback", "false");
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            // Clearing the flag sends later public calls down their reconnect-and-return path
            // until setup succeeds again.
            m_isBillingStateOK = false;
            Log.d(TAG, "Billing Service Disconnected");
            UnityPlayer.UnitySendMessage("Boot", "DisconnectBillingServerCallback", "");
            // 如果启用了自动连接，不需要手动重连
        }
    };

    /**
     * Handles the one-time product details query. Both branches mark the INAPP slot as answered,
     * so a failed query still lets the batch finish instead of leaving requestProducts blocked.
     */
    ProductDetailsResponseListener m_inAppDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
            // 如果请求商品列表正常
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // 将商品列表信息添加到字典中
                AddProductionInfo(queryProductDetailsResult.getProductDetailsList());
                // 通知完成一类商品请求完成
                checkReceivedProducts(BillingClient.ProductType.INAPP, false);
            }
            else {
                Log.d(TAG, "get inApp productions error : " + billingResult.getResponseCode());
                // 通知完成一类商品请求完成
                checkReceivedProducts(BillingClient.ProductType.INAPP, true);
            }
        }
    };

    /**
     * Handles the subscription details query the same way for the SUBS slot, so either query can
     * fail without stalling the other.
     */
    ProductDetailsResponseListener m_subDetailsListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
            // 如果请求商品列表正常
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                // 将商品列表信息添加到字典中
                AddProductionInfo(queryProductDetailsResult.getProductDetailsList());
                // 通知完成一类商品请求完成
                checkReceivedProducts(BillingClient.ProductType.SUBS, false);
            }
            else {
                Log.d(TAG, "get inApp productions error : " + billingResult.getResponseCode());
                // 通知完成一类商品请求完成
                checkReceivedProducts(BillingClient.ProductType.SUBS, true);
            }

        }
    };


    /**
     * There is no synchronization here, so two threads calling at the same moment could each
     * create an instance.
     */
    public static GooglePlayBillingHandler GetInstance() {
        if (m_instance == null) {
            m_instance = new GooglePlayBillingHandler();
        }

        return m_instance;
    }

    /**
     * Starts with no current product and empty collections; the billing client and the activity
     * are left unset until setup.
     */
    private GooglePlayBillingHandler() {
        m_curProductionID = "";

        m_productDetailMap = new HashMap<>();
        m_curProductionRequestTypes = new HashMap<>();
        m_subsProductionIDSet = new HashSet<>();
    }
    
    // 安装支付渠道包含的服务（将activity、支付逻辑等和支付渠道关联起来）
    public void setup(Activity activity) {
        m_activity = activity;
        // Pending one-time purchases are enabled, and they reach the update listener with a
        // PENDING state that its PURCHASED check skips.
        m_billingClient = BillingClient
                .newBuilder(m_activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(m_purchasesUpdatedListener)
                .enableAutoServiceReconnection()
                .build();

        if (m_lifecycle == null) {
            m_lifecycle = new GooglePlayBillingLifecycle(this);
            ((Application)m_activity.getApplicationContext()).registerActivityLifecycleCallbacks(m_lifecycle);
        }
        // The result arrives later in m_billingClientStateListener, which sends
        // ConnectBillingServerCallback to the game.
        startConnection();
    }

    /**
     * Tracks one product type within the current requestProducts batch: the IDs asked for, whether
     * the query has answered, and whether it failed. hasError starts false.
     */
    private class ProductionRequestData
    {

        public String skuType;
        public boolean hasResponse;
        public List<String> productions;
        public boolean hasError;

        public ProductionRequestData(String skuType) {
            this.skuType = skuType;
            hasResponse = false;
            productions = new ArrayList<>();
        }
    }

    // 初始化请求商品数据
    private void setupRequestProductList(String productionIDs, String subsProductionIDs)
    {
        Log.d(TAG, "[IAP] requestProducts " + productionIDs);
        Log.d(TAG, "[IAP] requestProducts " + subsProductionIDs);
        // Splitting on commas keeps empty pieces, so "a,,b" yields three entries and the empty
        // middle one is skipped below. Kept entries are stored untrimmed, so " b" keeps its space,
        // because trim is only used to test for emptiness.
        List<String>  pids = new ArrayList<String>(Arrays.asList(productionIDs.split(",")));
        List<String>  subPids = new ArrayList<String>(Arrays.asList(subsProductionIDs.split(",")));

        ProductionRequestData inappRequestData =   new ProductionRequestData(BillingClient.ProductType.INAPP);
        ProductionRequestData subsRequestData=   new ProductionRequestData(BillingClient.ProductType.SUBS);

        // Only types with at least one non-empty ID are put into m_curProductionRequestTypes, and
        // requestProducts sends a query only for types found there.
        for (int i = 0; i < pids.size(); i ++)
        {
            // 跳过空字符串
            if(pids.get(i).trim().equals("") == false)
                inappRequestData.productions.add(pids.get(i));
        }
        for (int i = 0; i < subPids.size(); i ++)
        {
            // 跳过空字符串
            if(subPids.get(i).trim().equals("") == false)
                subsRequestData.productions.add(subPids.get(i));
        }
        // 如果该类商品数量大于0（即表示要请求该类商品）
        if(inappRequestData.productions.size() > 0)
            m_curProductionRequestTypes.put(BillingClient.ProductType.INAPP, inappRequestData);
        // 如果该类商品数量大于0（即表示要请求该类商品）
        if(subsRequestData.productions.size() > 0)
            m_curProductionRequestTypes.put(BillingClient.ProductType.SUBS, subsRequestData);
    }

    // 采用批量请求机制，一个类请求完后结束UI等待并且设置error标志位
    private void checkReceivedProducts(String skuType, boolean isError)
    {
        // 设置请求完的标志位和是否成功标志位
        ProductionRequestData curList = m_curProductionRequestTypes.get(skuType);
        // curList is null when skuType was not part of the current batch, and the check below then
        // runs over the other entries unchanged.
        if(curList != null)
        {
            curList.hasResponse = true;
            curList.hasError = isError;
        }

        // 检查是否已经完成所有商品请求
        boolean  isReceiveFinished  = true;
        boolean  hasError = false;
        // The batch counts as finished only when every entry in the map has answered, and one
        // failed type marks the whole batch as having an error.
        for (ProductionRequestData content : m_curProductionRequestTypes.values()) {
            if(!content.hasResponse) {
                Log.d(TAG, "[IAP] waiting for " + content.skuType + "'s response");
                isReceiveFinished = false;
            }
            hasError = hasError || content.hasError;
        }

        // 如果已经全部完成，清空请求列表，用于下次接收
        if(isReceiveFinished)
        {
            // Counts the whole detail map, which is never cleared, so products loaded by earlier
            // batches count too.
            int productNum = m_productDetailMap.size();
            Log.d(TAG, "[IAP] request Productions DONE, get " + productNum + " productions");
            // 清空数据，用于下次接收
            m_curProductionRequestTypes.clear();

            // 仅在没有错误且没有获取到任何商品时返回false
            if(!hasError && productNum <= 0)
                UnityPlayer.UnitySendMessage("Boot", "RequestProductsCallback", "false");
            else
                UnityPlayer.UnitySendMessage("Boot", "RequestProductsCallback", "true");

        }
    }


    // 将返回的商品列表信息添加到字典中
    private void AddProductionInfo(List<ProductDetails> skuDetailsList)
    {
        if (skuDetailsList != null) {
            Log.d(TAG, "skuDetailsList.size: " + skuDetailsList.size());
            for (ProductDetails skuDetails : skuDetailsList) {
                // The first details stored for an ID are kept; later queries for the same ID never
                // replace them.
                if(m_productDetailMap.containsKey(skuDetails.getProductId()) == false)
                    m_productDetailMap.put(skuDetails.getProductId(), skuDetails);
            }
        }
    }

    public void requestProducts(String productionIDs, String subsProductionIDs)
    {
        // While disconnected this only starts a reconnect and sends no RequestProductsCallback, so
        // the game has to call again after a "true" ConnectBillingServerCallback.
        if(m_isBillingStateOK == false) {
            startConnection();
            return;
        }

        // A non-empty map means a batch is still waiting for answers, and the new request is
        // dropped with no callback.
        if(m_curProductionRequestTypes.size() > 0)
        {
            Log.d(TAG, "[IAP] last Products request NOT finished");
            return;
        }

        // 建立待请求商品容器
        setupRequestProductList(productionIDs, subsProductionIDs);

        m_billingClient.isFeatureSupported("fff");

        // 获取一次性物品列表和价格
        ProductionRequestData inappProductList = m_curProductionRequestTypes.get(BillingClient.ProductType.INAPP);
        // If both ID strings are empty or only commas, neither type is queued, no query is sent
        // and RequestProductsCallback never fires for this call.
        if(inappProductList != null) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (int i = 0; i < inappProductList.productions.size(); i ++) {
                String productionID = inappProductList.productions.get(i);
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productionID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            // Asynchronous, and both queries may be in flight at the same time; their answers can
            // arrive in either order because checkReceivedProducts waits for every queued type.
            m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, m_inAppDetailsListener);
        }

        // 获取订阅物品列表和价格
        ProductionRequestData subProductList = m_curProductionRequestTypes.get(BillingClient.ProductType.SUBS);
        if( subProductList != null) {
            List<QueryProductDetailsParams.Product> subQueryProductList = new ArrayList<>();
            for (int i = 0; i < subProductList.productions.size(); i ++) {
                String productionID = subProductList.productions.get(i);
                // Subscription IDs go into the set before the query answers and stay there even if
                // it fails. IsSubProduction reads only this set, so an ID counts as a subscription
                // only after it was requested as one in this process.
                if(m_subsProductionIDSet.contains(productionID) == false)
                {
                    m_subsProductionIDSet.add(productionID);
                }
                subQueryProductList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productionID)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(subQueryProductList)
                            .build();
            m_billingClient.queryProductDetailsAsync(queryProductDetailsParams, m_subDetailsListener);
        }
    }

    /**
     * The listener given here receives the async connect result, so every public reconnect path
     * ends in a ConnectBillingServerCallback message.
     */
    private void startConnection() {
        // startConnection(BillingClientStateListener) 方法异步连接到 Google Play。当客户端建立连接或发生错误时，BillingClientStateListener 会收到回调。
        m_billingClient.startConnection(m_billingClientStateListener);
    }

    // 函数无返回值，起到一个通知作用
    public void launchBilling(String productionID) {
        Log.d(TAG, "[IAP] Purchase");
        // While disconnected this shows an empty-message dialog on the UI thread, reports a
        // failure with an empty failCode, and starts a reconnect. The caller must retry the
        // purchase.
        if (m_isBillingStateOK == false) {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert("");
                }
            });
            PurchaseFailed(productionID, "");
            startConnection();
            return;
        }
        Log.d(TAG, "[IAP] Purchase android java: " + productionID);

        // The product must have come back from an earlier requestProducts call; otherwise the
        // failure is reported with an empty failCode.
        if (!m_productDetailMap.containsKey(productionID)) {
            PurchaseFailed(productionID, "");
            Log.d(TAG, "[IAP] can't find Purchasing productionID " + productionID);
            return;
        }

        // Stored before the flow starts because m_purchasesUpdatedListener reports its result
        // under this ID.
        m_curProductionID = productionID;

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        // 订阅产品购买时要设置SubscriptionOffer
        if (IsSubProduction(productionID)) {
            // 订阅产品需要装载offerToken
            ProductDetails productDetails = m_productDetailMap.get(productionID);
            // Subscriptions use the offer token of the first offer in the list; if there are no
            // offers, nothing is added to productDetailsParamsList.
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();
            // 默认使用第一个offer标签，不使用其他offer
            if (subscriptionOffers != null && subscriptionOffers.size() > 0) {
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(subscriptionOffers.get(0).getOfferToken())
                                .build()
                );
                for (int i = 0; i < subscriptionOffers.size(); i ++) {
                    Log.d(TAG, "SubscriptionOffer " + subscriptionOffers.get(i).getOfferToken());
                }
            }

        } else {
            // One-time products need no offer token, only their details.
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(m_productDetailMap.get(productionID))
                            .build()
            );
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Nothing is returned; the result arrives later in m_purchasesUpdatedListener as
        // OnPurchaseSuccess or OnPurchaseFail.
        m_billingClient.launchBillingFlow(m_activity, flowParams);
    }

    // 根据订单ID完成交易：订阅商品确认，一次性商品消耗
    public boolean finishTransactionById(String productionID, String orderId) {
        // Returns false only when disconnected. true means the purchases query was started, not
        // that any purchase was acknowledged or consumed.
        if (m_isBillingStateOK == false) {
            startConnection();
            return false;
        }
        Log.d(TAG, "[IAP] finishTransactionById order_id:" + orderId);
        // The type comes from the subscription ID set, so a subscription not requested through
        // requestProducts in this process is queried as a one-time product.
        boolean isSubs = IsSubProduction(productionID);

        QueryPurchasesParams params;

        if(isSubs) {
            params = QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
        }
        else {
            params = QueryPurchasesParams
                    .newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
        }

        // Among the returned purchases, only one that is PURCHASED, unacknowledged and carries
        // exactly this order ID is finished; a failed query does nothing and tells no one.
        m_billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.size():" + purchasesList.size());
                if (purchasesList != null && purchasesList.size() > 0) {
                    for (int i = 0; i < purchasesList.size(); i ++)
                    {
                        Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.get(i).getPurchaseState():" + purchasesList.get(i).getPurchaseState());
                        Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.get(i).isAcknowledged():" + purchasesList.get(i).isAcknowledged());
                        Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.get(i).getOrderId();:" + purchasesList.get(i).getOrderId());
                        // 只处理用户有权访问的购买
                        if ((purchasesList.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchasesList.get(i).isAcknowledged()) && purchasesList.get(i).getOrderId().equals(orderId))
                        {
                            // A subscription is acknowledged so the user keeps it, while a
                            // one-time product is consumed so it can be bought again.
                            if (isSubs) {
                                // 确认订单
                                acknowledgePurchase(purchasesList.get(i));
                            } else {
                                // 执行一次consume，将商品改成可购买状态
                                consumePurchase(purchasesList.get(i));
                            }
                        }
                    }
                }
            }
        });
        return true;
    }


    // 请求未完成交易，用于未处理交易的返回和处理
    public String requestUnFinishedTransaction() {
        // Only starts the queries in queryPurchase and always returns null; results reach the game
        // as OnReceiveLostTransaction messages.
        queryPurchase();
        return null;
    }


    public String queryPurchase() {
        // Returns null on every path, including this disconnected one; this path starts a
        // reconnect and sends no messages.
        if (m_isBillingStateOK == false) {
            startConnection();
            return null;
        }

        Log.d(TAG, "start requestUnFinishedTransaction");

        // 先获取订阅列表进行处理
        QueryPurchasesParams subPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        // Subscriptions: each PURCHASED, unacknowledged purchase is reported as lost; acknowledged
        // ones are ignored.
        m_billingClient.queryPurchasesAsync(subPurchaseParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                for (Purchase purchase : list)
                {
                    // 只处理用户有权访问的购买
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){
                        PurchaseLost(purchase);
                    }
                }
            }
        });

        // 再获取一次性消耗列表并处理
        QueryPurchasesParams inappPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

        // One-time products: unacknowledged ones are reported as lost, and acknowledged ones are
        // consumed without telling the game. This query and the subscription query run
        // independently, so their callbacks can arrive in either order.
        m_billingClient.queryPurchasesAsync(inappPurchaseParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                List<Purchase> consumePurchases = new ArrayList<>();
                for (Purchase purchase : list)
                {
                    // 只处理用户有权访问的购买
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if(purchase.isAcknowledged() == false)
                            PurchaseLost(purchase);
                        else
                            // 已确认的一次性商品需要消耗
                            consumePurchases.add(purchase);
                    }
                }
                // 如果消耗列表中存在列表, 逐一消耗
                if(consumePurchases.size() > 0)
                    for (int i = 0; i < consumePurchases.size(); i ++)
                        consumePurchase(consumePurchases.get(i));
            }
        });
        return null;
    }

    // 查询国际化定价
    public String getLocalizePrice(String productionID) {
        // Returns null while disconnected, but "" for an unknown product or one without one-time
        // offer details, such as a subscription. Callers can tell "not connected" apart from "no
        // price".
        if (m_isBillingStateOK == false) {
            startConnection();
            return null;
        }

        if (m_productDetailMap.containsKey(productionID)) {
            ProductDetails itemDetail = m_productDetailMap.get(productionID);
            ProductDetails.OneTimePurchaseOfferDetails priceDetail = itemDetail.getOneTimePurchaseOfferDetails();
            if(priceDetail != null)
                return priceDetail.getFormattedPrice();
            else
                return "";
        }else {
            return "";
        }
    }

    // 一次性商品消耗接口
    private void consumePurchase(Purchase purchase) {

        // Consuming uses only the purchase token, and once it completes the product can be bought
        // again.
        String purchaseToken = purchase.getPurchaseToken();
        Log.d(TAG, "[IAP] consumeAsync purchase_token:" + purchaseToken);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                billingResult.getResponseCode();
            }
        };

        m_billingClient.consumeAsync(consumeParams, listener);
    }

    // 订阅商品确认接口
    private void acknowledgePurchase(Purchase purchase) {

        Log.d(TAG, "[IAP] acknowledgePurchase purchase_token:" + purchase.getPurchaseToken());
        // The state is checked again here, so a pending or already acknowledged purchase is left
        // alone.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            };
            m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    private void PurchaseLost(Purchase purchase) {
        // Sends only the first product ID with the order ID and original JSON, without the token
        // and signature that PurchaseSuccess adds. A purchase with no products, or a JSON error,
        // sends no message.
        if (purchase.getProducts().size() > 0) {
            // 回调交易未完成
            JSONObject obj = new JSONObject();
            try {
                obj.put("productionID", purchase.getProducts().get(0));
                obj.put("sorderId", purchase.getOrderId());
                obj.put("receipt", purchase.getOriginalJson());
                String jsonObjStr = obj.toString();
                Log.d(TAG, "[IAP] JsonString: " + jsonObjStr);

                UnityPlayer.UnitySendMessage("Boot", "OnReceiveLostTransaction", jsonObjStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 通知游戏购买完成
    private void PurchaseSuccess(String productionID, String orderID, String originalJson, String token, String signature) {
        // If building the JSON fails, the game still gets OnPurchaseSuccess, but with an empty
        // string.
        JSONObject obj = new JSONObject();
        String jsonObjStr = "";
        try {
            obj.put("productionID", productionID);
            obj.put("sorderId", orderID);
            obj.put("receipt", originalJson);
            obj.put("gptoken", token);
            obj.put("signature", signature);

            jsonObjStr = obj.toString();
            Log.d(TAG, "[IAP] JsonString: " + jsonObjStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("Boot", "OnPurchaseSuccess",  jsonObjStr);
    }




    // 购买失败或者升级失败
    private void PurchaseFailed(String productionID, String failCode) {
        String jsonObjStr = "";
        JSONObject obj = new JSONObject();
        try {
            // Failure JSON uses the key productId, while the success and lost-transaction messages
            // use productionID.
            obj.put("productId", productionID);
            obj.put("failCode", failCode);
            jsonObjStr = obj.toString();
            Log.d(TAG, "[IAP] JsonString: " + jsonObjStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("Boot", "OnPurchaseFail", jsonObjStr);
    }

    private void alert(String text) {
        // Building and showing a dialog must happen on the UI thread, which is why launchBilling
        // posts this call with runOnUiThread.
        AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
        builder.setMessage(text);
        builder.setNeutralButton("OK", null);
        Log.d(TAG, "[IAP] Showing alert dialog: " + text);
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 检查是否是订阅商品
    private boolean IsSubProduction(String productionID)
    {
        // True only for IDs added by requestProducts as subscriptions; every other ID, known or
        // not, is treated as a one-time product.
        return m_subsProductionIDSet.contains(productionID);
    }

    /**
     * Returns true when any of the purchase's product IDs equals productionID exactly, and false
     * for a null purchase.
     */
    private boolean checkPurchaseHasProductionID(Purchase purchase, String productionID)
    {
        if(purchase == null)
            return false;
        for (String pid : purchase.getProducts())
            if(pid.equals(productionID))
                return true;
        return false;
    }

    /**
     * Always returns null, whatever ID is passed.
     */
    public String GetSubsProductionOrderID(String productionID)
    {
        return null;
    }

    /**
     * Always returns false without querying anything.
     */
    public boolean requestUnFinishedTransactionById(String productionID) {return false;};

}

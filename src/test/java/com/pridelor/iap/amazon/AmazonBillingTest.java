/*
 * Robolectric tests of the Amazon billing handler against the stubbed PurchasingService, which
 * answers on the calling thread, so each handler call has already reported to Unity when it
 * returns. Those reports are read back from Android log lines tagged Unity, shaped "Shop.Method
 * message", and the message is parsed as JSON where a test checks fields. setUp clears neither the
 * stub's static catalog nor its receipts, and each test works with SKUs of its own. The buy helper
 * loads, pays and purchases, and lost runs setup again to list what the store still holds.
 */
package com.pridelor.iap.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.velvitix.match3.free.games.android.MyUnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Amazon purchases, answered to the Unity object named in setup. */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
    private Activity activity;
    private AmazonBillingHandler handler;

    @Before
    public void setUp() {
        // Each test is a new app process: a new handler, and a store that is reachable and unpaid.
        ReflectionHelpers.setStaticField(AmazonBillingHandler.class, "m_instance", null);
        PurchasingService.setAvailable(true);
        PurchasingService.setPaid(false);
        activity = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get();
        handler = AmazonBillingHandler.GetInstance();
        handler.onCreate(activity);
        handler.setup("Shop", activity);
    }

    /**
     * Collects the messages sent to Shop.method; the cut skips "Shop." (5 characters), the method
     * name and one space, so for OnPurchaseFail it drops 5 + 14 + 1 = 20 characters.
     */
    private static List<String> unity(String method) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) {
            if (log.msg.startsWith("Shop." + method + " ")) {
                found.add(log.msg.substring(method.length() + 6));
            }
        }
        return found;
    }

    /**
     * Parses the newest such message; when none was sent, get throws IndexOutOfBoundsException and
     * the test fails.
     */
    private static JSONObject last(String method) throws Exception {
        List<String> found = unity(method);
        return new JSONObject(found.get(found.size() - 1));
    }

    /** The receipt ids of the stored receipts for this SKU, as setup reports them. */
    private List<String> lost(String sku) throws Exception {
        // Clearing the log first keeps reports from earlier setups out, so the list holds only
        // what this setup sent.
        ShadowLog.reset();
        handler.setup("Shop", activity);
        List<String> receipts = new ArrayList<>();
        for (String message : unity("OnReceiveLostTransaction")) {
            JSONObject json = new JSONObject(message);
            if (json.getString("productionID").equals(sku)) {
                receipts.add(json.getString("sorderId"));
            }
        }
        return receipts;
    }

    private JSONObject buy(String sku, ProductType productType) throws Exception {
        PurchasingService.addProduct(sku, productType, "$0.99");
        handler.getProducts(sku);
        // Paying is switched on after loading and left on, so later purchases in the same test
        // succeed; without getProducts first the handler answers ItemNotOwned.
        PurchasingService.setPaid(true);
        handler.startPurchase(sku);
        return last("OnPurchaseSuccess");
    }

    @Test
    public void setupTakesTheUserAndReportsEachStoredReceipt() throws Exception {
        JSONObject success = buy("start_gems", ProductType.CONSUMABLE);

        ShadowLog.reset();
        // onCreate plus setup again act like a restart: the stored receipt comes back as a lost
        // transaction whose receipt equals the purchase's sorderId.
        handler.onCreate(activity);
        handler.setup("Shop", activity);
        JSONObject lost = last("OnReceiveLostTransaction");
        assertEquals("start_gems", lost.getString("productionID"));
        assertEquals(success.getString("sorderId"), lost.getString("receipt"));
        assertEquals(success.getString("iap_user_id"), lost.getString("iap_user_id"));

        // start_unknown was never loaded, so it fails with ItemNotOwned, and the failure still
        // carries the user id got at setup.
        handler.startPurchase("start_unknown");
        assertEquals("ItemNotOwned", last("OnPurchaseFail").getString("failCode"));
        assertEquals(success.getString("iap_user_id"), last("OnPurchaseFail").getString("iap_user_id"));
    }

    @Test
    public void productsAnswerWhetherTheCatalogKnowsThemAndGivePrices() {
        PurchasingService.addProduct("list_a", ProductType.CONSUMABLE, "$0.99");
        PurchasingService.addProduct("list_b", ProductType.ENTITLED, "$2.99");
        handler.getProducts("list_a,list_b");
        // Each request sends one callback, here "true" since both SKUs are in the catalog; list_b
        // then has its price, and an SKU never loaded prices as an empty string, not null.
        assertEquals(List.of("true"), unity("RequestProductsCallback"));
        assertEquals("$2.99", handler.getLocalizePrice("list_b"));
        assertEquals("", handler.getLocalizePrice("list_x"));

        // Neither SKU is in the catalog, so this request answers false; the callback list keeps
        // every earlier answer.
        handler.getProducts("list_x,list_y");
        assertEquals(List.of("true", "false"), unity("RequestProductsCallback"));
        PurchasingService.setAvailable(false);
        handler.getProducts("list_a");
        assertEquals(List.of("true", "false", "false"), unity("RequestProductsCallback"));
        // list_a had a price after the first request but reads empty after the unavailable one, so
        // earlier prices are not kept through it.
        assertEquals("", handler.getLocalizePrice("list_a"));
    }

    @Test
    public void purchasesFailUnpaidAndSucceedPaidOnce() throws Exception {
        PurchasingService.addProduct("buy_gems", ProductType.CONSUMABLE, "$0.99");
        // buy_gems is in the store's catalog but not loaded by the handler, so it fails with
        // ItemNotOwned; once loaded, the unpaid store's FAILED status is passed on as the fail
        // code.
        handler.startPurchase("buy_gems");
        assertEquals("ItemNotOwned", last("OnPurchaseFail").getString("failCode"));
        handler.getProducts("buy_gems");
        handler.startPurchase("buy_gems");
        assertEquals("FAILED", last("OnPurchaseFail").getString("failCode"));

        JSONObject success = buy("buy_gems", ProductType.CONSUMABLE);
        assertEquals("buy_gems", success.getString("productionID"));
        // The failed attempts left no receipt, so exactly one stored receipt, the unconsumed
        // purchase, is reported for buy_gems.
        assertEquals(lost("buy_gems"), List.of(success.getString("sorderId")));
        assertEquals(success.getString("sorderId"), success.getString("receipt"));
        assertFalse(success.getString("iap_user_id").isEmpty());

        // An entitlement still held is refused by the store, which the handler reports as
        // ItemAlreadyOwned.
        buy("buy_pass", ProductType.ENTITLED);
        handler.startPurchase("buy_pass");
        assertEquals("ItemAlreadyOwned", last("OnPurchaseFail").getString("failCode"));
    }

    @Test
    public void consumeFulfilsLoadedProductsOnly() throws Exception {
        String gems = buy("use_gems", ProductType.CONSUMABLE).getString("receipt");
        // Consuming a loaded SKU fulfils its receipt, so the next setup reports nothing for
        // use_gems.
        handler.consume("use_gems", gems);
        assertTrue(lost("use_gems").isEmpty());

        String coins = buy("use_coins", ProductType.CONSUMABLE).getString("receipt");
        // The receipt id is real but use_unknown was never loaded, so nothing is fulfilled and the
        // coins receipt is still reported.
        handler.consume("use_unknown", coins);
        assertEquals(List.of(coins), lost("use_coins"));
    }

    @Test
    public void subscriptionReceiptIsKeptPerUser() throws Exception {
        String receipt = buy("sub_vip", ProductType.SUBSCRIPTION).getString("receipt");
        // A subscription's receipt id is looked up by SKU; an SKU with none gives null.
        assertEquals(receipt, handler.GetSubsProductionOrderID("sub_vip"));
        assertNull(handler.GetSubsProductionOrderID("sub_none"));

        // Registering again and letting the store answer a fresh user-data request keeps the same
        // receipt for this user.
        handler.onCreate(activity);
        PurchasingService.getUserData();
        assertEquals(receipt, handler.GetSubsProductionOrderID("sub_vip"));
    }
}

/*
 * Robolectric tests of the Google Play billing handler against a BillingClient that has test
 * switches for reachability and payment and a catalog filled by addProduct. Each handler call is
 * checked through what it sent to Unity, read from Android log lines tagged Unity as "Boot.Method
 * message", and through the store's own records, which stored reads with a second client. The
 * tests cover connecting and reconnecting, loading products of both types, purchase outcomes,
 * finishing by consuming or acknowledging, and reporting unfinished purchases on request and on
 * resume.
 */
package com.pridelor.matchcity.sdk.gpBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velvitix.match3.free.games.android.MyUnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Google Play purchases, answered to Unity object "Boot". */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    private ActivityController<MyUnityPlayerActivity> controller;
    private GooglePlayBillingHandler handler;

    @Before
    public void setUp() {
        // Each test is a new app process: a new handler, and a store that is reachable and unpaid.
        ReflectionHelpers.setStaticField(GooglePlayBillingHandler.class, "m_instance", null);
        BillingClient.setAvailable(true);
        BillingClient.setPaid(false);
        controller = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
        handler = GooglePlayBillingHandler.GetInstance();
        handler.setup(controller.get());
    }

    /** What reached Unity, as "object.method message". */
    private static List<String> unity() {
        // Whole messages, object and method included, in the order they were logged since the last
        // reset.
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static List<JSONObject> sent(String method) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String message : unity()) {
            if (message.startsWith("Boot." + method + " ")) {
                // Skips "Boot." (5 characters), the method name and the space: 5 + 17 + 1 = 23
                // characters for OnPurchaseSuccess.
                found.add(new JSONObject(message.substring(method.length() + 6)));
            }
        }
        return found;
    }

    private static JSONObject last(String method) throws Exception {
        List<JSONObject> found = sent(method);
        return found.get(found.size() - 1);
    }

    private static long lost(String productId) throws Exception {
        // Counts every report for the product since the log was last reset, so repeated reports
        // add up.
        return sent("OnReceiveLostTransaction").stream().filter(json -> json.optString("productionID").equals(productId)).count();
    }

    private Purchase stored(String productType, String productId) {
        Purchase[] found = new Purchase[1];
        // found[0] is read as soon as queryPurchasesAsync returns, so this relies on the callback
        // having already run; a purchase not found, or gone, gives null.
        BillingClient.newBuilder(controller.get()).build().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(), (result, purchases) -> {
                    for (Purchase purchase : purchases) {
                        if (purchase.getProducts().contains(productId)) {
                            found[0] = purchase;
                        }
                    }
                });
        return found[0];
    }

    private void load(String inappId, String subsId) {
        // One one-time product at $0.99 and one subscription at $4.99, both loaded in a single
        // request.
        BillingClient.addProduct(inappId, BillingClient.ProductType.INAPP, "$0.99");
        BillingClient.addProduct(subsId, BillingClient.ProductType.SUBS, "$4.99");
        handler.requestProducts(inappId, subsId);
    }

    @Test
    public void connectsAndReconnectsAfterTheServiceIsLost() {
        // setup connects at once, so the success callback is already logged.
        assertTrue(unity().contains("Boot.ConnectBillingServerCallback true"));

        // Making the store unreachable is enough for the handler to report a disconnect with an
        // empty message; while disconnected getLocalizePrice answers null, and a failed reconnect
        // reports false.
        BillingClient.setAvailable(false);
        assertTrue(unity().contains("Boot.DisconnectBillingServerCallback "));
        assertNull(handler.getLocalizePrice("any"));
        assertTrue(unity().contains("Boot.ConnectBillingServerCallback false"));

        BillingClient.setAvailable(true);
        ShadowLog.reset();
        // With the store back, the same call still answers null but reconnects, and that success
        // is the only message it sends.
        assertNull(handler.getLocalizePrice("any"));
        assertEquals(List.of("Boot.ConnectBillingServerCallback true"), unity());
    }

    @Test
    public void productsAnswerOnceWhenEveryTypeHasAnsweredAndGivePrices() {
        BillingClient.addProduct("gems_a", BillingClient.ProductType.INAPP, "$0.99");
        BillingClient.addProduct("gems_b", BillingClient.ProductType.INAPP, "$1.99");
        BillingClient.addProduct("vip_s", BillingClient.ProductType.SUBS, "$4.99");
        // The empty entry between the commas is skipped, and both product types answer in a single
        // callback.
        handler.requestProducts("gems_a,,gems_b", "vip_s");
        assertEquals(1, unity().stream().filter(message -> message.startsWith("Boot.RequestProductsCallback")).count());
        assertTrue(unity().contains("Boot.RequestProductsCallback true"));

        ShadowLog.reset();
        // Lists that are empty or hold only a space ask for nothing and send no callback at all.
        handler.requestProducts("", " ");
        assertTrue(unity().isEmpty());

        assertEquals("$1.99", handler.getLocalizePrice("gems_b"));
        // vip_s is loaded at $4.99 yet prices as empty, and an unknown id gives an empty string
        // rather than null.
        assertEquals("", handler.getLocalizePrice("vip_s"));
        assertEquals("", handler.getLocalizePrice("unknown"));
    }

    @Test
    public void purchasesFailUnpaidOrUnknownAndSucceedPaid() throws Exception {
        load("buy_gems", "buy_vip");
        handler.launchBilling("buy_gems");
        // Unpaid, the purchase ends as Cancelled, and the failure names the product under
        // productId, not the productionID key that success uses.
        assertEquals("Cancelled", last("OnPurchaseFail").getString("failCode"));
        assertEquals("buy_gems", last("OnPurchaseFail").getString("productId"));
        handler.launchBilling("unknown");
        // An id that was never loaded fails with an empty fail code.
        assertEquals("", last("OnPurchaseFail").getString("failCode"));

        BillingClient.setPaid(true);
        handler.launchBilling("buy_gems");
        // Success fields map to the stored purchase: sorderId is the order id, receipt the
        // original JSON, gptoken the purchase token, plus the signature.
        JSONObject success = last("OnPurchaseSuccess");
        Purchase purchase = stored(BillingClient.ProductType.INAPP, "buy_gems");
        assertEquals("buy_gems", success.getString("productionID"));
        assertEquals(purchase.getOrderId(), success.getString("sorderId"));
        assertEquals(purchase.getOriginalJson(), success.getString("receipt"));
        assertEquals(purchase.getPurchaseToken(), success.getString("gptoken"));
        assertEquals(purchase.getSignature(), success.getString("signature"));

        // A subscription is bought through the same call once loaded.
        handler.launchBilling("buy_vip");
        assertEquals("buy_vip", last("OnPurchaseSuccess").getString("productionID"));

        // The one-time purchase is not finished yet, so buying it again is refused as
        // ItemAlreadyOwned.
        handler.launchBilling("buy_gems");
        assertEquals("ItemAlreadyOwned", last("OnPurchaseFail").getString("failCode"));
    }

    @Test
    public void finishingConsumesOneTimePurchasesAndAcknowledgesSubscriptions() throws Exception {
        load("fin_gems", "fin_vip");
        BillingClient.setPaid(true);
        handler.launchBilling("fin_gems");
        handler.launchBilling("fin_vip");
        String gemsOrder = stored(BillingClient.ProductType.INAPP, "fin_gems").getOrderId();
        String vipOrder = stored(BillingClient.ProductType.SUBS, "fin_vip").getOrderId();

        // With crossed order ids the call still answers true, yet neither purchase is finished:
        // both are reported afterwards.
        assertTrue(handler.finishTransactionById("fin_gems", vipOrder));
        handler.finishTransactionById("fin_vip", gemsOrder);
        handler.requestUnFinishedTransaction();
        assertEquals(1, lost("fin_gems"));
        assertEquals(1, lost("fin_vip"));

        // Matching ids finish them: the one-time purchase is consumed and leaves the store, while
        // the subscription is acknowledged and stays.
        handler.finishTransactionById("fin_gems", gemsOrder);
        handler.finishTransactionById("fin_vip", vipOrder);
        assertNull(stored(BillingClient.ProductType.INAPP, "fin_gems"));
        assertTrue(stored(BillingClient.ProductType.SUBS, "fin_vip").isAcknowledged());
        // An acknowledged subscription is no longer reported, so its count stays at 1.
        handler.requestUnFinishedTransaction();
        assertEquals(1, lost("fin_vip"));

        // After consumption the same product can be bought again.
        handler.launchBilling("fin_gems");
        assertEquals("fin_gems", last("OnPurchaseSuccess").getString("productionID"));
    }

    @Test
    public void unfinishedPurchasesReachUnityOnRequestAndOnResume() throws Exception {
        // setup runs a second time here; one pause and resume below still adds exactly one report
        // per purchase.
        handler.setup(controller.get());
        load("lost_gems", "lost_vip");
        BillingClient.setPaid(true);
        handler.launchBilling("lost_gems");
        handler.launchBilling("lost_vip");
        load("done_gems", "done_vip");
        handler.launchBilling("done_gems");
        Purchase done = stored(BillingClient.ProductType.INAPP, "done_gems");
        // done_gems is acknowledged directly through the store, not through the handler.
        BillingClient.newBuilder(controller.get()).build().acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(done.getPurchaseToken()).build(), result -> { });

        // The request returns null; the acknowledged one-time purchase is not reported but is gone
        // from the store afterwards, while each unfinished one is reported once.
        assertNull(handler.requestUnFinishedTransaction());
        assertEquals(1, lost("lost_gems"));
        assertEquals(1, lost("lost_vip"));
        assertEquals(0, lost("done_gems"));
        assertNull(stored(BillingClient.ProductType.INAPP, "done_gems"));

        // Resuming reports each unfinished purchase again, raising both counts to 2.
        controller.pause().resume();
        assertEquals(2, lost("lost_gems"));
        assertEquals(2, lost("lost_vip"));
    }
}

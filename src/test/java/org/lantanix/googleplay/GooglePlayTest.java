package org.lantanix.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PlayStoreStandIn;
import com.evrivio.start.RunningApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private static final long TIMEOUT_MS = 5000;
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private RunningApp mApp;
    private String mClientCallback;
    private final List<GooglePlay.ITransactionHook> mHooks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PlayStoreStandIn.reset();
        PlayStoreStandIn.addProduct("coins_100", "100 Coins", "A bag of coins", 990000, "USD");
    }

    @After
    public void tearDown() {
        for (GooglePlay.ITransactionHook hook : mHooks) {
            GooglePlay.removeTransactionHook(hook);
        }
    }

    /** Launches the app and connects its billing client, as the page does first. */
    private void connect() throws Exception {
        mApp = RunningApp.launch();
        mClientCallback = mApp.exec("GooglePlay", "createBillingClient", "[]");
        assertTrue(mApp.runUntil(() -> mApp.results(mClientCallback).size() == 1, TIMEOUT_MS));
        PluginResult connected = mApp.results(mClientCallback).get(0);
        assertEquals(OK, connected.getStatus());
        assertTrue(connected.getKeepCallback());
    }

    /** Sends a call and returns its results once count of them arrived. */
    private List<PluginResult> call(String action, String args, int count) {
        String callbackId = mApp.exec("GooglePlay", action, args);
        mApp.runUntil(() -> mApp.results(callbackId).size() >= count, TIMEOUT_MS);
        mApp.runUntil(() -> false, 100);
        return mApp.results(callbackId);
    }

    private static void assertPurchase(PluginResult result, String productId) throws Exception {
        assertEquals(OK, result.getStatus());
        assertTrue(result.getKeepCallback());
        JSONArray purchase = new JSONArray(result.getMessage());
        JSONObject receipt = new JSONObject(purchase.getString(0));
        assertEquals(productId, receipt.getJSONObject("signedData").getString("productId"));
        assertEquals(receipt.getJSONObject("signedData").getString("orderId"), purchase.getString(1));
        assertEquals(productId, purchase.getString(2));
    }

    private static int errorCode(PluginResult result) throws Exception {
        assertEquals(ERROR, result.getStatus());
        assertTrue(result.getKeepCallback());
        return new JSONObject(result.getMessage()).getInt("code");
    }

    @Test
    public void theClientReconnectsThreeSecondsAfterADisconnect() throws Exception {
        connect();
        PlayStoreStandIn.disconnect();
        mApp.runUntil(() -> false, 2500);
        assertEquals(1, mApp.results(mClientCallback).size());
        assertTrue(mApp.runUntil(() -> mApp.results(mClientCallback).size() == 2, TIMEOUT_MS));
        assertEquals(OK, mApp.results(mClientCallback).get(1).getStatus());
    }

    @Test
    public void aFailedSetupAnswersTheClientCallbackWithItsCode() throws Exception {
        PlayStoreStandIn.setConnectionResult(2); // SERVICE_UNAVAILABLE
        mApp = RunningApp.launch();
        String failed = mApp.exec("GooglePlay", "createBillingClient", "[]");
        assertTrue("no answer to a failed setup", mApp.runUntil(() -> mApp.results(failed).size() == 1, TIMEOUT_MS));
        assertEquals(2, errorCode(mApp.results(failed).get(0)));
    }

    @Test
    public void queryProductsThroughProductDetailsAndTheSkuFallback() throws Exception {
        for (boolean productDetails : new boolean[]{true, false}) {
            PlayStoreStandIn.setProductDetailsSupported(productDetails);
            connect();
            List<PluginResult> results = call("queryProducts", "[[\"coins_100\", \"none\"]]", 1);
            assertEquals(OK, results.get(0).getStatus());
            JSONObject products = new JSONObject(results.get(0).getMessage());
            assertEquals(1, products.length());
            JSONObject coins = products.getJSONObject("coins_100");
            assertEquals("coins_100", coins.getString("ID"));
            assertEquals("$0.99", coins.getString("LocalizedPrice"));
            assertEquals("100 Coins", coins.getString("LocalizedName"));
            assertEquals("A bag of coins", coins.getString("LocalizedDescription"));
            assertEquals("USD", coins.getString("Currency"));
            assertEquals(0.99, coins.getDouble("Price"), 1e-9);
        }
        // a failed query answers an empty object
        PlayStoreStandIn.disconnect();
        assertEquals("{}", call("queryProducts", "[[\"coins_100\"]]", 1).get(0).getMessage());
    }

    @Test
    public void launchBillingFlowAnswersThePurchaseOrTheError() throws Exception {
        for (boolean productDetails : new boolean[]{false, true}) {
            PlayStoreStandIn.setProductDetailsSupported(productDetails);
            connect();
            PlayStoreStandIn.payNextPurchase(Purchase.PurchaseState.PURCHASED);
            assertPurchase(call("launchBillingFlow", "[\"coins_100\"]", 1).get(0), "coins_100");
            // unpaid: the user cancelled
            assertEquals(1, errorCode(call("launchBillingFlow", "[\"coins_100\"]", 1).get(0)));
        }
        // an unknown product, then a launch that the service refuses
        call("queryProducts", "[[\"coins_100\"]]", 1);
        assertEquals(0, errorCode(call("launchBillingFlow", "[\"none\"]", 1).get(0)));
        PlayStoreStandIn.disconnect();
        assertEquals(-1, errorCode(call("launchBillingFlow", "[\"coins_100\"]", 1).get(0)));
    }

    @Test
    public void aPendingPurchaseIsNotReportedAndItsLaterUpdateGoesToTheClientCallback() throws Exception {
        connect();
        PlayStoreStandIn.payNextPurchase(Purchase.PurchaseState.PENDING);
        List<PluginResult> launch = call("launchBillingFlow", "[\"coins_100\"]", 1);
        assertEquals(1, launch.size());
        assertEquals(0, errorCode(launch.get(0)));
        assertEquals(0, call("queryPurchases", "[]", 0).size());

        PlayStoreStandIn.completePendingPurchase("coins_100");
        assertTrue(mApp.runUntil(() -> mApp.results(mClientCallback).size() == 2, TIMEOUT_MS));
        assertPurchase(mApp.results(mClientCallback).get(1), "coins_100");
    }

    @Test
    public void queryPurchasesAndHandlePurchaseConsumeAndCallTheHooks() throws Exception {
        List<GooglePlay.PurchaseInfo> finished = new ArrayList<>();
        mHooks.add(info -> {
            throw new IllegalStateException("a failing hook");
        });
        mHooks.add(finished::add);
        for (GooglePlay.ITransactionHook hook : mHooks) {
            GooglePlay.addTransactionHook(hook);
        }
        connect();
        call("queryProducts", "[[\"coins_100\"]]", 1);
        PlayStoreStandIn.payNextPurchase(Purchase.PurchaseState.PURCHASED);
        call("launchBillingFlow", "[\"coins_100\"]", 1);

        List<PluginResult> owned = call("queryPurchases", "[]", 1);
        assertEquals(1, owned.size());
        assertPurchase(owned.get(0), "coins_100");

        call("handlePurchase", "[\"none\"]", 0);
        assertTrue(finished.isEmpty());
        call("handlePurchase", "[\"coins_100\"]", 0);
        assertEquals(1, finished.size());
        assertEquals("coins_100", finished.get(0).skuID);
        assertEquals("100 Coins", finished.get(0).skuName);
        assertEquals("USD", finished.get(0).Currency);
        assertEquals(0.99, finished.get(0).Price, 1e-9);
        assertEquals("consumed", 0, call("queryPurchases", "[]", 0).size());

        GooglePlay.removeTransactionHook(mHooks.get(1));
        PlayStoreStandIn.payNextPurchase(Purchase.PurchaseState.PURCHASED);
        call("launchBillingFlow", "[\"coins_100\"]", 1);
        call("handlePurchase", "[\"coins_100\"]", 0);
        assertEquals(1, finished.size());
    }
}

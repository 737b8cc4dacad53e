/*
 * Stand-in for the Play Store app's billing service, which BillingClient talks to and which does not
 * exist here. It answers unpaid: it knows no products and no purchases, and a launched purchase ends
 * as cancelled by the user. Only a test's own call changes that (addProduct, payNextPurchase,
 * completePendingPurchase), or sets the connection result, a disconnect and the answer to
 * isFeatureSupported. Answers arrive on the main looper, as the real client's do.
 */
package com.android.billingclient.api;

import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStoreStandIn {
    private static final Map<String, JSONObject> s_products = new LinkedHashMap<>();
    private static final List<Purchase> s_purchases = new ArrayList<>();
    private static final Map<BillingClient, BillingClientStateListener> s_connections = new LinkedHashMap<>();
    private static int s_connectionResult = BillingClient.BillingResponseCode.OK;
    private static boolean s_productDetailsSupported = true;
    private static int s_nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int s_orderCount = 0;

    private PlayStoreStandIn() {
    }

    public static synchronized void reset() {
        s_products.clear();
        s_purchases.clear();
        s_connections.clear();
        s_connectionResult = BillingClient.BillingResponseCode.OK;
        s_productDetailsSupported = true;
        s_nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    public static synchronized void addProduct(String productId, String name, String description, long priceMicros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        try {
            s_products.put(productId, new JSONObject().put("productId", productId).put("type", BillingClient.ProductType.INAPP)
                    .put("title", name).put("name", name).put("description", description)
                    .put("price", format.format(priceMicros / 1000000.0)).put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized void setConnectionResult(int responseCode) {
        s_connectionResult = responseCode;
    }

    public static synchronized void setProductDetailsSupported(boolean supported) {
        s_productDetailsSupported = supported;
    }

    /** The next launched purchase ends in this state (PURCHASED or PENDING) instead of cancelled. */
    public static synchronized void payNextPurchase(int purchaseState) {
        s_nextPurchaseState = purchaseState;
    }

    /** A pending purchase of the product is paid; every connected client hears of it. */
    public static synchronized void completePendingPurchase(String productId) {
        for (int i = 0; i < s_purchases.size(); i++) {
            Purchase pending = s_purchases.get(i);
            if (pending.getProducts().get(0).equals(productId) && pending.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Purchase paid = newPurchase(productId, Purchase.PurchaseState.PURCHASED, pending.getOrderId(), pending.getPurchaseToken());
                s_purchases.set(i, paid);
                for (BillingClient client : s_connections.keySet()) {
                    post(() -> client.listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), listOf(paid)));
                }
                return;
            }
        }
    }

    public static synchronized void disconnect() {
        for (BillingClientStateListener stateListener : s_connections.values()) {
            post(stateListener::onBillingServiceDisconnected);
        }
        s_connections.clear();
    }

    static synchronized BillingResult featureSupport() {
        return result(s_productDetailsSupported ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    static synchronized void connect(BillingClient client, BillingClientStateListener stateListener) {
        final BillingResult setupResult = result(s_connectionResult);
        if (s_connectionResult == BillingClient.BillingResponseCode.OK) {
            s_connections.put(client, stateListener);
        }
        post(() -> stateListener.onBillingSetupFinished(setupResult));
    }

    static synchronized BillingResult launch(BillingClient client, String productId) {
        if (!s_connections.containsKey(client)) {
            return result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final int state = s_nextPurchaseState;
        s_nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            post(() -> client.listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null));
        } else {
            s_orderCount++;
            Purchase purchase = newPurchase(productId, state, "GPA.STANDIN-" + s_orderCount, UUID.randomUUID().toString());
            s_purchases.add(purchase);
            post(() -> client.listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), listOf(purchase)));
        }
        return result(BillingClient.BillingResponseCode.OK);
    }

    static synchronized void queryProductDetails(BillingClient client, List<String> productIds, ProductDetailsResponseListener responseListener) {
        final BillingResult queryResult = queryResult(client);
        final List<ProductDetails> found = new ArrayList<>();
        for (JSONObject product : knownProducts(client, productIds)) {
            found.add(new ProductDetails(product));
        }
        post(() -> responseListener.onProductDetailsResponse(queryResult, found));
    }

    static synchronized void querySkuDetails(BillingClient client, List<String> skus, SkuDetailsResponseListener responseListener) {
        final BillingResult queryResult = queryResult(client);
        final List<SkuDetails> found = new ArrayList<>();
        for (JSONObject product : knownProducts(client, skus)) {
            try {
                found.add(new SkuDetails(product.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(queryResult, found));
    }

    static synchronized void queryPurchases(BillingClient client, PurchasesResponseListener responseListener) {
        final BillingResult queryResult = queryResult(client);
        final List<Purchase> owned = new ArrayList<>();
        if (s_connections.containsKey(client)) {
            owned.addAll(s_purchases);
        }
        post(() -> responseListener.onQueryPurchasesResponse(queryResult, owned));
    }

    static synchronized void consume(BillingClient client, String purchaseToken, ConsumeResponseListener responseListener) {
        int code = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
        if (s_connections.containsKey(client)) {
            code = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
            for (Purchase purchase : s_purchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    s_purchases.remove(purchase);
                    code = BillingClient.BillingResponseCode.OK;
                    break;
                }
            }
        }
        final BillingResult consumeResult = result(code);
        post(() -> responseListener.onConsumeResponse(consumeResult, purchaseToken));
    }

    private static BillingResult queryResult(BillingClient client) {
        return result(s_connections.containsKey(client) ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static List<JSONObject> knownProducts(BillingClient client, List<String> productIds) {
        List<JSONObject> found = new ArrayList<>();
        if (s_connections.containsKey(client)) {
            for (String productId : productIds) {
                if (s_products.containsKey(productId)) {
                    found.add(s_products.get(productId));
                }
            }
        }
        return found;
    }

    private static Purchase newPurchase(String productId, int state, String orderId, String token) {
        try {
            String json = new JSONObject().put("orderId", orderId).put("productId", productId).put("purchaseToken", token)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", state).put("acknowledged", false).toString();
            // No signing key stands behind this service, so purchases carry no signature.
            return new Purchase(json, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, responseCode == BillingClient.BillingResponseCode.OK ? "" : "stand-in response " + responseCode);
    }

    private static List<Purchase> listOf(Purchase purchase) {
        List<Purchase> list = new ArrayList<>();
        list.add(purchase);
        return list;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

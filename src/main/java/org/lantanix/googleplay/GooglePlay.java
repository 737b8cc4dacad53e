/*
 * Bridges JavaScript calls to Google Play Billing for one-time in-app products. `execute`
 * dispatches each action: connect the client, fetch localized product info, launch a purchase,
 * list unacknowledged purchases, or consume a stored purchase. Purchases that arrive through
 * `onPurchasesUpdated` or `queryPurchases` are kept in `purchaseMap` by first product id until
 * `handlePurchase` consumes them, and a successful consume notifies the registered static hooks.
 * `initialize` must run first because it builds the client and decides whether the ProductDetails
 * API or the SkuDetails fallback is used. The static caches `mProductDetailsCache` and
 * `skuDetailsList` carry names and prices from the query paths to the hook notification.
 */
package org.lantanix.googleplay;

import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing client is built with `setListener(this)`, so the result of every launched billing
 * flow arrives at `onPurchasesUpdated`.
 */
public class GooglePlay extends CordovaPlugin implements PurchasesUpdatedListener {

    private static final String TAG = "GooglePlay";

    /**
     * Holds the last list returned by either SkuDetails fallback query. `NotifyTransactionHooks`
     * searches it for name and price when the ProductDetails cache has no usable entry. It is
     * static so that static method can read it.
     */
    private static List<SkuDetails> skuDetailsList;

    /**
     * Filled by `QuerySKUInfo` with every returned product, keyed by product id.
     * `querySkuDetailsAsync` reuses an entry to skip a network query, and `NotifyTransactionHooks`
     * reads names and prices from it. `initialize` replaces it with an empty map.
     */
    private static HashMap<String, ProductDetails> mProductDetailsCache = new HashMap<>();

    /**
     * Built in `initialize`; every billing call dereferences it, so `execute` must not run before
     * `initialize`.
     */
    private BillingClient mBillingClient = null;

    /**
     * Set once in `initialize`. When false, both the product query and the purchase launch take
     * the SkuDetails fallback path.
     */
    private boolean mSupportProductDetailsAPI = false;

    //用于保存购买状态,billing client接口的异步机制,不保存找不到对应的cb
    public CallbackContext mCurrentPurchaseStateCallbackContext = null;
    /**
     * Holds the `createBillingClient` callback. `onPurchasesUpdated` reports purchases to it when
     * no launch callback is waiting.
     */
    public CallbackContext mPendingPurchaseStateCallbackContext = null;

    /**
     * Holds purchases in the PURCHASED state, keyed by their first product id. A later purchase of
     * the same id replaces the earlier entry.
     */
    private HashMap<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * Ensures that at most one delayed reconnect is scheduled at a time.
     */
    private boolean retrying = false;

    // 是否已连接google
    boolean bGoogleConnected = false;

    /**
     * Returns true for the five known actions and false for any other, which Cordova reports as an
     * invalid action. Results reach `webCallback` asynchronously from the billing listeners.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, final CallbackContext webCallback) throws JSONException {
        // 创建
        if (action.equals("createBillingClient")) {
            // Kept so that purchase updates arriving without a launch callback still reach
            // JavaScript.
            mPendingPurchaseStateCallbackContext = webCallback;
            this.startConnection(webCallback);
            return true;
        }
        // 查询未发货商品
        // Query unshipped items
        else if (action.equals("queryPurchases")) {
            this.queryPurchases(webCallback);
            return true;
        }
        // 请求商品信息
        // Request product information
        else if (action.equals("launchBillingFlow")) {
            // Set before the query starts. The SkuDetails fallback relies on this assignment,
            // because only `beginPurchase` sets it again after a successful launch.
            mCurrentPurchaseStateCallbackContext = webCallback;
            final String goodsId = args.getString(0);
            this.querySkuDetailsAsync(goodsId, webCallback);

            return true;
        }
        // 发货
        // ship
        else if (action.equals("handlePurchase")) {
            final String productId = args.getString(0);
            // An unknown id does nothing and sends no result. The entry is removed as soon as the
            // asynchronous consume starts, before its outcome is known.
            if (purchaseMap.containsKey(productId)) {
                handlePurchase(purchaseMap.get(productId));
                //发货，用完就销毁
                purchaseMap.remove(productId);
            }

            return true;
        }
        // 查询商品信息
        // Query product information
        else if ("queryProducts".equals(action)) {
            // The first argument is a JSON array of product id strings.
            final JSONArray target = args.getJSONArray(0);
            QuerySKUInfo(target, webCallback);
            return true;
        }

        return false;
    }

    /**
     * Builds `[receipt, orderId, productId]`. The receipt splices the raw purchase JSON in as an
     * object and quotes the signature, for example `{"signedData": {...}, "signature":"abc"}`.
     * Only the first product of the purchase is reported.
     */
    private JSONArray getResultJSONArrayByPurchases(Purchase purchase) {
        JSONArray jsonArray = new JSONArray();
        String strReceipt = "{\"signedData\": " + purchase.getOriginalJson() + ", \"signature\":\"" + purchase.getSignature() + "\"}";
        jsonArray.put(strReceipt);
        jsonArray.put(purchase.getOrderId());
        jsonArray.put(purchase.getProducts().get(0));//skuid
        return jsonArray;
    }

    /**
     * Sends an ERROR result carrying the response code and debug message. keepCallback stays true,
     * so the same JavaScript callback can still receive later results.
     */
    private void notifyClientErrorMessage(BillingResult billingResult, CallbackContext webCallback) {
        JSONObject message = new JSONObject();
        try {
            message.put("code", billingResult.getResponseCode());
            message.put("message", billingResult.getDebugMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(true);
        webCallback.sendPluginResult(result);
    }

    /**
     * Sends one OK result for each INAPP purchase that is PURCHASED and not yet acknowledged, and
     * stores each one in `purchaseMap` for `handlePurchase`. No summary or completion result
     * follows, so zero qualifying purchases means no message at all.
     */
    private void queryPurchases(final CallbackContext webCallback) {
        // 查询未发货商品
        // Query unshipped items
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mBillingClient.queryPurchasesAsync(
                params,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult,
                            List<Purchase> purchases) {
                        for (Purchase purchase : purchases) {
                            // Pending purchases are skipped; they can reach `onPurchasesUpdated`
                            // later once they complete.
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }

                            if (!purchase.isAcknowledged()) {
                                purchaseMap.put(purchase.getProducts().get(0), purchase);
                                JSONArray jsonArray = getResultJSONArrayByPurchases(purchase);
                                PluginResult tempResult = new PluginResult(PluginResult.Status.OK, jsonArray);
                                tempResult.setKeepCallback(true);
                                webCallback.sendPluginResult(tempResult);
                            }
                        }
                    }
                }
        );
    }


    /**
     * Consumes a purchase that is PURCHASED and unacknowledged, which lets a one-time product be
     * bought again. Any other purchase returns silently with no callback.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        // 确认购买
        // Confirm purchase
        if (!purchase.isAcknowledged()) {
            // Consumption is keyed only by the purchase token.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int responseCode = billingResult.getResponseCode();
                    // Hooks run only once the purchase is consumed. A failed consume leaves it
                    // unconsumed, so queryPurchases reports it again for another handlePurchase.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        NotifyTransactionHooks(purchase);
                    }
                }
            };


            mBillingClient.consumeAsync(consumeParams, listener);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Takes and clears the launch callback, so each launch receives at most one outcome. Later
        // updates go to the pending callback instead.
        CallbackContext tempCurrentPurchaseStateCallbackContext = mCurrentPurchaseStateCallbackContext;
        mCurrentPurchaseStateCallbackContext = null;
        // `result` means "send an error". It stays true only when a launch callback was waiting.
        // Example: a launch callback exists and the code is USER_CANCELED, so the loop is skipped
        // and the error goes to that callback. Without a launch callback, purchases go to the
        // pending callback and errors are dropped.
        boolean result = true;

        if (tempCurrentPurchaseStateCallbackContext == null) {
            tempCurrentPurchaseStateCallbackContext = mPendingPurchaseStateCallbackContext;
            result = false;
        }


        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                // 保存购买信息
                // Save purchase information
                purchaseMap.put(purchase.getProducts().get(0), purchase);

                // Each reported purchase clears `result`. If the response is OK but every purchase
                // is pending, `result` stays true and an ERROR result carrying code OK is sent.
                if (tempCurrentPurchaseStateCallbackContext != null) {
                    JSONArray jsonArray = getResultJSONArrayByPurchases(purchase);
                    PluginResult tempResult = new PluginResult(PluginResult.Status.OK, jsonArray);
                    tempResult.setKeepCallback(true);
                    tempCurrentPurchaseStateCallbackContext.sendPluginResult(tempResult);
                    result = false;
                }
            }
        }

        if (result) {
            notifyClientErrorMessage(billingResult, tempCurrentPurchaseStateCallbackContext);
        }
    }


    // 连接到 google play
    // Connect to google play
    private void startConnection(final CallbackContext tempWebCallback) {
        // The connection starts on Cordova's thread pool. The same callback receives the first
        // success or failure and the outcome of every reconnect, and the success result keeps it
        // alive for later use.
        this.cordova.getThreadPool().submit(() -> mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 连接成功
                // Connect successfully
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    bGoogleConnected = true;
                    Log.d(TAG, "Finished=======连接google成功");
                    PluginResult result = new PluginResult(PluginResult.Status.OK, "callback message");
                    result.setKeepCallback(true);
                    tempWebCallback.sendPluginResult(result);
                }
                // 连接失败
                // Connection failed
                else {
                    bGoogleConnected = false;
                    Log.d(TAG, "Finished=======连接google失败");
                    // The caller learns of the failure and may call createBillingClient again.
                    notifyClientErrorMessage(billingResult, tempWebCallback);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The flag is cleared before the retry is scheduled, so the delayed check sees the
                // disconnect unless a reconnect succeeds first.
                bGoogleConnected = false;
                handleDisconnected(tempWebCallback);
            }
        }));
    }


    /**
     * Schedules one reconnect 3000 ms after a disconnect. Further disconnects during that wait are
     * ignored because `retrying` is set. The no-argument Handler posts to the calling thread's
     * Looper.
     */
    final void handleDisconnected(final CallbackContext tempWebCallback) {
        if (retrying) {
            return;
        }
        retrying = true;

        new Handler().postDelayed(() -> {
            // A connection that has already recovered skips the reconnect. `retrying` is cleared
            // on both branches so a later disconnect can schedule again.
            if (bGoogleConnected) {
                retrying = false;
                return;
            }
            startConnection(tempWebCallback);
            retrying = false;
        }, 3000);
    }

    // 请求商品信息
    // Request product information
    private void querySkuDetailsAsync_fallback_to_sku(final String goodsId, final CallbackContext webCallback) {
        // Queries a single SKU and launches a billing flow for each returned detail. A failed
        // launch is reported through `webCallback`, while a successful one reports later through
        // `onPurchasesUpdated`.
        List<String> skuList = new ArrayList<>();
        skuList.add(goodsId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    // This replaces any list stored by `QuerySKUInfo_fallback` with the single-SKU
                    // result, which the hook lookup then searches.
                    skuDetailsList = list;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // 购买
                        // buy
                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        BillingResult result = mBillingClient.launchBillingFlow(cordova.getActivity(), purchaseParams);
                        responseCode = result.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            continue;
                        }
                        notifyClientErrorMessage(result, webCallback);

                    }
                } else {
                    notifyClientErrorMessage(billingResult, webCallback);
                }
            }
        };
        mBillingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * A cache hit launches the purchase with no network query. A miss queries this one product,
     * launches the first result and does not add it to the cache.
     */
    private void querySkuDetailsAsync(final String goodsId, final CallbackContext webCallback) {
        if (!mSupportProductDetailsAPI) {
            this.querySkuDetailsAsync_fallback_to_sku(goodsId, webCallback);
            return;
        }
        if (mProductDetailsCache.containsKey(goodsId)) {
            beginPurchase(mProductDetailsCache.get(goodsId), webCallback);
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(goodsId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        // Process the result.
                        if (responseCode != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                            notifyClientErrorMessage(billingResult, webCallback);
                            return;
                        }
                        ProductDetails productDetails = productDetailsList.get(0);

                        beginPurchase(productDetails, webCallback);
                    }
                }
        );
    }

    /**
     * `launchBillingFlow` only opens the purchase UI. The purchase outcome arrives later at
     * `onPurchasesUpdated`.
     */
    private void beginPurchase(ProductDetails prod, final CallbackContext webCallback) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(prod)
                        .build()
        );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        // Launch the billing flow
        BillingResult billingResult = mBillingClient.launchBillingFlow(this.cordova.getActivity(), billingFlowParams);

        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            this.notifyClientErrorMessage(billingResult, webCallback);
        } else {
            //仅在成功的情况下，才需要等待发起购买流，且只会存在一个还没收到回调的购买流
            mCurrentPurchaseStateCallbackContext = webCallback;
        }
    }

    /**
     * Cordova calls this before any `execute`. It builds the client bound to the activity with
     * pending purchases enabled, then checks feature support for all later calls.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The cache is static, so this reset clears entries stored by any earlier plugin instance.
        mProductDetailsCache = new HashMap<>();

        mBillingClient =
                BillingClient.newBuilder(cordova.getActivity())
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

        mSupportProductDetailsAPI = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Ids that cannot be read as strings are skipped. The callback always receives `success` with
     * an object keyed by SKU id; a failed query yields an empty object.
     */
    private void QuerySKUInfo_fallback(final JSONArray target, final CallbackContext webCallback) {
        List<String> skuList = new ArrayList<>();
        for (int idx = 0; idx < target.length(); idx++) {
            try {
                String strID = target.getString(idx);
                skuList.add(strID);
            } catch (JSONException e) {
            }
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                JSONObject res = new JSONObject();
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    skuDetailsList = list;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        try {
                            String skuID = skuDetails.getSku();
                            String skuName = skuDetails.getTitle();
                            //原始JSON中有name时优先使用name
                            String OriginalJSON = skuDetails.getOriginalJson();
                            if (OriginalJSON != null) {
                                JSONObject tOriginalJson = new JSONObject(OriginalJSON);
                                // A `name` in the raw JSON replaces the title taken just before.
                                if (tOriginalJson.has("name")) {
                                    skuName = tOriginalJson.getString("name");
                                }
                            }


                            JSONObject tmp = new JSONObject();
                            tmp.put("ID", skuID);
                            tmp.put("LocalizedPrice", skuDetails.getPrice());
                            tmp.put("LocalizedName", skuName);
                            tmp.put("LocalizedDescription", skuDetails.getDescription());
                            tmp.put("Currency", skuDetails.getPriceCurrencyCode());
                            // Micros are converted to units, for example 1990000 / 1000000.0 =
                            // 1.99.
                            tmp.put("Price", skuDetails.getPriceAmountMicros() / 1000000.0);
                            res.put(skuID, tmp);
                        } catch (JSONException e1) {
                        }
                    }
                }
                webCallback.success(res);
            }
        };
        mBillingClient.querySkuDetailsAsync(params.build(), listener);
    }

    /**
     * Produces the same result shape as the fallback. Each returned product is cached, but only
     * products with a one-time offer appear in the result.
     */
    private void QuerySKUInfo(final JSONArray target, final CallbackContext webCallback) {
        if (!mSupportProductDetailsAPI) {
            this.QuerySKUInfo_fallback(target, webCallback);
            return;
        }
        List<QueryProductDetailsParams.Product> skuList = new ArrayList<>();
        for (int idx = 0; idx < target.length(); idx++) {
            try {
                String strID = target.getString(idx);
                skuList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .setProductId(strID)
                        .build());
            } catch (JSONException e1) {
            }
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(skuList)
                        .build();


        ProductDetailsResponseListener listener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                JSONObject res = new JSONObject();
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    for (ProductDetails productDetails : productDetailsList) {
                        JSONObject tmp = new JSONObject();
                        String productId = productDetails.getProductId();
                        // Cached before the offer check, so `querySkuDetailsAsync` can still find
                        // products that are left out of the result.
                        mProductDetailsCache.put(productId, productDetails);

                        try {
                            tmp.put("ID", productId);
                        } catch (JSONException e) {
                            continue;
                        }

                        ProductDetails.OneTimePurchaseOfferDetails details = productDetails.getOneTimePurchaseOfferDetails();
                        // Products without a one-time offer have no price fields, so they are
                        // omitted from the result.
                        if (details == null) {
                            continue;
                        }


                        try {
                            tmp.put("LocalizedPrice", details.getFormattedPrice());
                            tmp.put("LocalizedName", productDetails.getName());
                            tmp.put("LocalizedDescription", productDetails.getDescription());
                            tmp.put("Currency", details.getPriceCurrencyCode());
                            tmp.put("Price", details.getPriceAmountMicros() / 1000000.0);
                            res.put(productId, tmp);
                        } catch (JSONException e) {
                        }
                    }
                }
                // Always reported as success; a non-OK response yields an empty object.
                webCallback.success(res);
            }
        };

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
    }


    /**
     * Implemented by code outside the plugin to react to consumed purchases.
     */
    public interface ITransactionHook {
        //当购买完成时，需要做的事
        public void onPurchaseFinished(PurchaseInfo pInfo);
    }


    /**
     * The list is static, so it is shared by all plugin instances and created on first use. Adding
     * the same hook twice makes it run twice per purchase.
     */
    public static void addTransactionHook(ITransactionHook hook) {
        if (GooglePlay.transactionHooks == null) {
            GooglePlay.transactionHooks = new ArrayList<>();
        }
        GooglePlay.transactionHooks.add(hook);
    }

    /**
     * `ArrayList.remove` removes only the first matching entry.
     */
    public static void removeTransactionHook(ITransactionHook hook) {
        if (GooglePlay.transactionHooks == null) {
            return;
        }
        GooglePlay.transactionHooks.remove(hook);
    }

    /**
     * Stays null until the first `addTransactionHook`; the notify and remove methods check for
     * that.
     */
    protected static ArrayList<ITransactionHook> transactionHooks = null;

    /**
     * Fills a PurchaseInfo that starts with defaults: "USD", price 0, and the name set to the id.
     * Cached ProductDetails with a one-time offer take priority. Otherwise a SkuDetails entry with
     * the same id supplies the title, currency and price.
     */
    private static void NotifyTransactionHooks(Purchase purchase) {
        if (GooglePlay.transactionHooks == null) {
            return;
        }
        PurchaseInfo pInfo = new PurchaseInfo();
        pInfo.purchase = purchase;
        pInfo.skuID = purchase.getProducts().get(0);
        pInfo.Currency = "USD";
        pInfo.Price = 0;
        pInfo.skuName = pInfo.skuID;

        boolean findProduct = false;
        // Example: the cached product has no one-time offer. Its name is used, `findProduct` stays
        // false, and a matching SKU can still replace the name, currency and price.
        ProductDetails prod = GooglePlay.mProductDetailsCache.get(pInfo.skuID);
        if (prod != null) {
            pInfo.skuName = prod.getName();
            ProductDetails.OneTimePurchaseOfferDetails details = prod.getOneTimePurchaseOfferDetails();
            if (details != null) {
                pInfo.Currency = details.getPriceCurrencyCode();
                pInfo.Price = details.getPriceAmountMicros() / 1000000.0;
                findProduct = true;
            }
        }

        if (!findProduct && skuDetailsList != null) {
            SkuDetails matchingSku = null;
            for (SkuDetails sku : skuDetailsList) {
                if (sku.getSku().equals(pInfo.skuID)) {
                    matchingSku = sku;
                    break;
                }
            }
            if (matchingSku != null) {
                pInfo.skuName = matchingSku.getTitle();
                pInfo.Currency = matchingSku.getPriceCurrencyCode();
                pInfo.Price = matchingSku.getPriceAmountMicros() / 1000000.0;
            }
        }

        // Exceptions thrown by a hook are swallowed, so one failing hook does not stop the hooks
        // after it.
        for (ITransactionHook hook : GooglePlay.transactionHooks) {
            try {
                hook.onPurchaseFinished(pInfo);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Filled by `NotifyTransactionHooks`. `Price` is in major currency units, converted from
     * micros.
     */
    public static class PurchaseInfo {
        public Purchase purchase;
        public String skuID;
        public String skuName;
        public String Currency;
        public double Price;
    }
}

/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api): the billing
 * service is the Play Store app, which does not exist here. The client hands every request to
 * PlayStoreStandIn, which plays that service.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    public BillingResult isFeatureSupported(String feature) {
        return PlayStoreStandIn.featureSupport();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        PlayStoreStandIn.connect(this, stateListener);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return PlayStoreStandIn.launch(this, params.productId);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        PlayStoreStandIn.queryProductDetails(this, params.productIds, responseListener);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        PlayStoreStandIn.querySkuDetails(this, params.skus, responseListener);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        PlayStoreStandIn.queryPurchases(this, responseListener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        PlayStoreStandIn.consume(this, params.purchaseToken, responseListener);
    }
}

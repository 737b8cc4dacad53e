/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject m_json;

    ProductDetails(JSONObject json) {
        m_json = json;
    }

    public String getProductId() {
        return m_json.optString("productId");
    }

    public String getName() {
        return m_json.optString("name");
    }

    public String getDescription() {
        return m_json.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return m_json.optString("price");
        }

        public long getPriceAmountMicros() {
            return m_json.optLong("price_amount_micros");
        }

        public String getPriceCurrencyCode() {
            return m_json.optString("price_currency_code");
        }
    }
}

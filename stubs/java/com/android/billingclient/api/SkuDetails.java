/*
 * Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String m_originalJson;
    private final JSONObject m_json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        m_originalJson = jsonSkuDetails;
        m_json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return m_originalJson;
    }

    public String getSku() {
        return m_json.optString("productId");
    }

    public String getTitle() {
        return m_json.optString("title");
    }

    public String getDescription() {
        return m_json.optString("description");
    }

    public String getPrice() {
        return m_json.optString("price");
    }

    public long getPriceAmountMicros() {
        return m_json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return m_json.optString("price_currency_code");
    }
}

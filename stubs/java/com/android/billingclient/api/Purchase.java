/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads purchase fields from the parsed JSON; getProducts reads only "productId", where the Play
 * Billing library also reads a "productIds" array.
 */
public class Purchase {
    private final String m_originalJson;
    private final String m_signature;
    private final JSONObject m_json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        m_originalJson = jsonPurchaseInfo;
        m_signature = signature;
        m_json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return m_originalJson;
    }

    public String getSignature() {
        return m_signature;
    }

    public String getOrderId() {
        return m_json.optString("orderId");
    }

    public List<String> getProducts() {
        return Collections.singletonList(m_json.optString("productId"));
    }

    public String getPurchaseToken() {
        return m_json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return m_json.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return m_json.optBoolean("acknowledged");
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}

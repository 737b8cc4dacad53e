/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int m_responseCode;
    private final String m_debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        m_responseCode = responseCode;
        m_debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return m_responseCode;
    }

    public String getDebugMessage() {
        return m_debugMessage;
    }
}

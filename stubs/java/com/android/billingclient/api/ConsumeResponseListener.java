/*
 * Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

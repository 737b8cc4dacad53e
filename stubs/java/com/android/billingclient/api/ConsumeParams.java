/*
 * Stand-in for Google Play Billing's ConsumeParams (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

public class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String m_purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            m_purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(m_purchaseToken);
        }
    }
}

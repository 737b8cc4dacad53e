/*
 * Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    String productId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams m_params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            m_params.productId = skuDetails.getSku();
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            m_params.productId = list.get(0).productDetails.getProductId();
            return this;
        }

        public BillingFlowParams build() {
            return m_params;
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails m_productDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                m_productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(m_productDetails);
            }
        }
    }
}

/*
 * Stand-in for Google Play Billing's QueryProductDetailsParams (com.android.billingclient.api): the billing service is the
 * Play Store app, which does not exist here. See PlayStoreStandIn.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects only product IDs for a details query: setProductType is ignored and build never throws,
 * unlike Play Billing, which requires an ID and a type.
 */
public class QueryProductDetailsParams {
    final List<String> productIds = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams m_params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            for (Product product : productList) {
                m_params.productIds.add(product.productId);
            }
            return this;
        }

        public QueryProductDetailsParams build() {
            return m_params;
        }
    }

    public static class Product {
        final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String m_productId;

            public Builder setProductId(String productId) {
                m_productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product(m_productId);
            }
        }
    }
}

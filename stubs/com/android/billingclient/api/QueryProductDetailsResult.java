// Stand-in for Google Play's billing client (see the README).
package com.android.billingclient.api;

import java.util.List;

/**
 * Has no list of unfetched products as in Play.
 */
public class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}

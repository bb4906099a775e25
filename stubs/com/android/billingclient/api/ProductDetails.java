// Stand-in for Google Play's billing client (see the README).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ProductDetails {
    private final String productId;
    private final String formattedPrice;
    private final String offerToken = UUID.randomUUID().toString();

    /**
     * The price is the catalogue text as given; Play's other fields, such as title and
     * description, are absent.
     */
    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() {
        return productId;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return Collections.singletonList(new OneTimePurchaseOfferDetails());
    }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}

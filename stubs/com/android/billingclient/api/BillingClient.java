// Stand-in for Google Play's billing client (see the README).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

/**
 * Sells what catalogue.properties lists; newBuilder() gives the object itself. A purchase ends as
 * outcome says: cancelled (0), or held in that PurchaseState. Only tests change it.
 */
public class BillingClient {
    static int outcome;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Purchase> purchases = new ArrayList<>();
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult detailsResult);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds on the next main-looper turn, and onBillingServiceDisconnected is
     * never called, unlike the Play library, where setup can fail or drop.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        ResourceBundle catalogue = ResourceBundle.getBundle("com.android.billingclient.api.catalogue");
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (catalogue.containsKey(product.productId) && ProductType.INAPP.equals(product.productType)) {
                details.add(new ProductDetails(product.productId, catalogue.getString(product.productId)));
            }
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(details)));
    }

    /**
     * Only purchases made through this client instance are returned, whereas the Play library
     * reports what the account owns across clients and app runs.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> held = ProductType.INAPP.equals(params.productType) ? new ArrayList<>(purchases) : Collections.emptyList();
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code);
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /**
     * No purchase screen is shown; the listener is called on the next main-looper turn with the
     * result chosen by outcome.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<BillingFlowParams.ProductDetailsParams> products = params.productDetailsParamsList;
        ProductDetails details = products == null || products.size() != 1 ? null : products.get(0).productDetails;
        if (activity == null || details == null) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        BillingResult result = new BillingResult(BillingResponseCode.OK);
        main.post(() -> {
            if (outcome == 0) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = new Purchase(details.getProductId(), outcome, UUID.randomUUID().toString(), "GPA." + UUID.randomUUID());
            purchases.add(purchase);
            listener.onPurchasesUpdated(result, Collections.singletonList(purchase));
        });
        return result;
    }
}

/*
 * Exposes Google Play billing for one lifetime in-app product to the web layer as the
 * TalreRenStore plugin. Each Play request goes through connect, which reuses a ready BillingClient
 * or opens a connection first; product and purchase then fetch the product's details and its first
 * one-time offer. A purchase is asynchronous: its call is parked in purchaseCall, the billing flow
 * launches on the UI thread, and Play reports the outcome to onPurchasesUpdated, which settles the
 * parked call. restore looks up purchases already owned, and finish acknowledges a purchase by its
 * token.
 */
package eu.talreren.app;

import android.content.pm.ApplicationInfo;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@CapacitorPlugin(name = "TalreRenStore")
public class TalreRenStorePlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * The only product this plugin queries, buys or restores.
     */
    private static final String PRODUCT_ID = "talreren_lifetime";
    private BillingClient billingClient;
    /**
     * The one purchase call waiting for onPurchasesUpdated, or null when none. It is read and
     * written only under this object's lock, and each failure path in purchase releases it so
     * later purchases are not refused.
     */
    private PluginCall purchaseCall;

    @Override
    public void load() {
        // The listener is this plugin, so finished or cancelled purchase flows arrive at
        // onPurchasesUpdated; pending one-time purchases are enabled so a result can come back as
        // PENDING.
        billingClient = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        // Opens the connection at load time; with a null call a failure is dropped silently and
        // the next method call tries again.
        connect(null, client -> {});
    }

    /**
     * Runs action with a ready client, either at once or after setup succeeds; a null client or
     * failed setup rejects the call instead, so callers only write the success path.
     */
    private void connect(PluginCall call, Consumer<BillingClient> action) {
        if (billingClient == null) {
            rejectConnection(call);
            return;
        }
        if (billingClient.isReady()) {
            action.accept(billingClient);
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) action.accept(billingClient);
                else rejectConnection(call);
            }
            // isReady is then false, so the next connect call starts a new connection.
            @Override public void onBillingServiceDisconnected() {}
        });
    }

    /**
     * Also frees the purchase slot when the rejected call is the parked purchase, so a failed
     * connection does not leave every later purchase refused as already in progress.
     */
    private void rejectConnection(PluginCall call) {
        if (call == null) return;
        synchronized (this) {
            if (purchaseCall == call) purchaseCall = null;
        }
        call.reject("No se pudo conectar con Google Play.");
    }

    private QueryProductDetailsParams productQuery() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT_ID)
            .setProductType(BillingClient.ProductType.INAPP)
            .build();
        return QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(product))
            .build();
    }

    private void queryProduct(PluginCall call, Consumer<ProductDetails> onDetails) {
        // Only the first returned detail is used because the query names one product; both failure
        // branches release the purchase slot if this call holds it.
        connect(call, client -> client.queryProductDetailsAsync(productQuery(), (result, detailsResult) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                clearIfPurchaseCall(call);
                call.reject("No se pudo consultar la compra en Google Play.");
                return;
            }
            List<ProductDetails> details = detailsResult.getProductDetailsList();
            if (details == null || details.isEmpty()) {
                clearIfPurchaseCall(call);
                call.reject("La compra aún no está disponible en Google Play.");
                return;
            }
            onDetails.accept(details.get(0));
        }));
    }

    /**
     * Returns null for a product with no one-time offers, which both callers reject.
     */
    private ProductDetails.OneTimePurchaseOfferDetails firstOffer(ProductDetails details) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        return offers == null || offers.isEmpty() ? null : offers.get(0);
    }

    @PluginMethod
    public void product(PluginCall call) {
        queryProduct(call, details -> {
            ProductDetails.OneTimePurchaseOfferDetails offer = firstOffer(details);
            if (offer == null) {
                call.reject("La compra no tiene una oferta disponible en Google Play.");
                return;
            }
            JSObject result = new JSObject();
            result.put("productId", details.getProductId());
            result.put("displayPrice", offer.getFormattedPrice());
            // Tells the web layer whether testPurchase will be accepted, that is, whether the app
            // is debuggable.
            result.put("canTestPurchase", isDebugBuild());
            call.resolve(result);
        });
    }

    /**
     * synchronized makes the check-and-set of purchaseCall atomic, so of two concurrent calls only
     * one parks itself and the other is rejected.
     */
    @PluginMethod
    public synchronized void purchase(PluginCall call) {
        if (purchaseCall != null) {
            call.reject("Ya hay una compra en curso.");
            return;
        }
        purchaseCall = call;
        String accountId = call.getString("obfuscatedAccountId");
        // Allows 1 to 64 letters, digits, dots, underscores or hyphens: "user_42" passes, while
        // null, "" or "a b" is rejected before any Play request.
        if (accountId == null || !accountId.matches("[A-Za-z0-9._-]{1,64}")) {
            clearPurchaseCall();
            call.reject("No se pudo vincular la compra con esta cuenta.");
            return;
        }
        queryProduct(call, details -> {
            ProductDetails.OneTimePurchaseOfferDetails offer = firstOffer(details);
            if (offer == null) {
                clearPurchaseCall();
                call.reject("La compra no tiene una oferta disponible en Google Play.");
                return;
            }
            BillingFlowParams.ProductDetailsParams.Builder product = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details);
            // The offer token is set only when Play returned a non-empty one.
            if (offer.getOfferToken() != null && !offer.getOfferToken().isEmpty()) {
                product.setOfferToken(offer.getOfferToken());
            }
            BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(product.build()))
                .setObfuscatedAccountId(accountId)
                .build();
            // An OK launch only means the flow started; its outcome comes later through
            // onPurchasesUpdated, so only a failed launch settles the call here. The slot is
            // re-read because the parked call may already have been settled, for example by
            // handleOnDestroy.
            getActivity().runOnUiThread(() -> {
                BillingResult result = billingClient.launchBillingFlow(getActivity(), params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    PluginCall pending = clearPurchaseCall();
                    if (pending != null) pending.reject("No se pudo iniciar la compra en Google Play.");
                }
            });
        });
    }

    @PluginMethod
    public void testPurchase(PluginCall call) {
        if (!isDebugBuild()) {
            call.reject("La compra de prueba solo está disponible en una compilación de desarrollo.");
            return;
        }
        // Shares purchase's single slot, so a test purchase and a real one cannot run at the same
        // time.
        purchase(call);
    }

    @PluginMethod
    public void restore(PluginCall call) {
        connect(call, client -> client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("No se pudo restaurar la compra en Google Play.");
                    return;
                }
                // Resolves with the first purchased entry for the product; pending entries and
                // other products are skipped, and if none is found the result is restored false.
                for (Purchase purchase : purchases) {
                    if (purchase.getProducts().contains(PRODUCT_ID) &&
                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        call.resolve(purchaseResult(purchase, true));
                        return;
                    }
                }
                JSObject notRestored = new JSObject();
                notRestored.put("restored", false);
                call.resolve(notRestored);
            }
        ));
    }

    @PluginMethod
    public void finish(PluginCall call) {
        String token = call.getString("purchaseToken");
        // Null, empty or whitespace-only tokens are rejected without contacting Play.
        if (token == null || token.trim().isEmpty()) {
            call.reject("Compra no válida.");
            return;
        }
        connect(call, client -> client.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
            result -> {
                int code = result.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK ||
                    code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) call.resolve();
                else call.reject("Google Play no pudo confirmar la compra.");
            }
        ));
    }

    @Override
    public synchronized void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The slot is emptied first, so each update settles at most one call; updates with no
        // parked purchase are ignored.
        PluginCall call = clearPurchaseCall();
        if (call == null) return;
        // A user cancel resolves with cancelled true rather than rejecting.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            call.reject("No se pudo completar la compra en Google Play.");
            return;
        }
        // Takes the first matching entry that is PENDING or PURCHASED, resolving with pending true
        // or the purchase data; matching entries in other states are passed over, and if none
        // qualifies the call is rejected.
        for (Purchase purchase : purchases) {
            if (!purchase.getProducts().contains(PRODUCT_ID)) continue;
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                JSObject pending = new JSObject();
                pending.put("pending", true);
                call.resolve(pending);
                return;
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                call.resolve(purchaseResult(purchase, false));
                return;
            }
        }
        call.reject("Google Play no devolvió una compra válida.");
    }

    /**
     * restored is true for a restore and false for a new purchase; acknowledged reports whether
     * Play already holds an acknowledgement for it.
     */
    private JSObject purchaseResult(Purchase purchase, boolean restored) {
        JSObject result = new JSObject();
        result.put("productId", PRODUCT_ID);
        result.put("purchaseToken", purchase.getPurchaseToken());
        result.put("orderId", purchase.getOrderId());
        result.put("acknowledged", purchase.isAcknowledged());
        result.put("restored", restored);
        return result;
    }

    private boolean isDebugBuild() {
        // Debug builds are detected by the FLAG_DEBUGGABLE bit of the running app's
        // ApplicationInfo.
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns the parked call while emptying the slot, so the caller becomes its sole owner and
     * must settle it.
     */
    private synchronized PluginCall clearPurchaseCall() {
        PluginCall call = purchaseCall;
        purchaseCall = null;
        return call;
    }

    /**
     * Clears the slot only when this call holds it, leaving a different parked purchase untouched.
     */
    private synchronized void clearIfPurchaseCall(PluginCall call) {
        if (purchaseCall == call) purchaseCall = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Ends a ready connection and rejects any parked purchase so the web side is not left
        // waiting.
        if (billingClient != null && billingClient.isReady()) billingClient.endConnection();
        PluginCall call = clearPurchaseCall();
        if (call != null) call.reject("La compra se interrumpió al cerrar la aplicación.");
    }
}

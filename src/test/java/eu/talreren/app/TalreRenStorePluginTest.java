/*
 * Checks the Play edition's store plugin through Host. The stub BillingClient decides each
 * purchase by its static outcome field. Every test builds a new Host, so each test gets a fresh
 * activity and plugin. Calls go through store(), which unwraps the bridge answer into its data or
 * its error object.
 */
package eu.talreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(Host.Edition.class)
public class TalreRenStorePluginTest {
    /**
     * Unquoted value, which org.json accepts; the purchase test shows that an empty id, a
     * 65-character id and an id with a space are refused.
     */
    private static final String ACCOUNT = "{obfuscatedAccountId:user_42}";
    private final Host host = new Host();

    /** Makes the billing stand-in's purchase flows end paid or pending, or (0) cancelled. */
    private static void outcome(int purchaseState) {
        // Sets BillingClient's package-private static field by reflection, because this class is
        // in another package.
        ReflectionHelpers.setStaticField(BillingClient.class, "outcome", purchaseState);
    }

    /**
     * outcome is static and outlives the test, so it is reset to cancelled for the next test in
     * the same JVM.
     */
    @After
    public void unpaid() {
        outcome(0);
    }

    /** The data that the call resolves with, or its error. */
    private JSONObject store(String methodName, String options) throws JSONException {
        JSONObject answer = host.call("TalreRenStore", methodName, options);
        // optJSONObject gives null when the key is missing, as for a call resolved without data;
        // the finish test relies on that.
        return answer.optJSONObject(answer.getBoolean("success") ? "data" : "error");
    }

    @Test
    public void startsThePlayEdition() {
        // The window must carry FLAG_SECURE, which blocks screenshots of the app.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // On this edition only the Play store plugin is registered, not the Stripe one.
        assertNotNull(host.activity.getBridge().getPlugin("TalreRenStore"));
        assertNull(host.activity.getBridge().getPlugin("TalreRenStripeTest"));
    }

    @Test
    public void product() throws JSONException {
        JSONObject product = store("product", "{}");
        assertEquals("talreren_lifetime", product.getString("productId"));
        // The price text comes from the stub's catalogue; canTestPurchase follows the debuggable
        // flag, which is set below on the live ApplicationInfo without a restart.
        assertEquals("4,99 €", product.getString("displayPrice"));
        assertFalse(product.getBoolean("canTestPurchase"));
        host.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(store("product", "{}").getBoolean("canTestPurchase"));
    }

    @Test
    public void purchase() throws JSONException {
        // outcome is still 0 here, so the flow ends cancelled.
        assertTrue(store("purchase", ACCOUNT).getBoolean("cancelled"));
        // An empty id, 65 characters, and an id with a space each get the same refusal.
        for (String accountId : new String[] {"''", "a".repeat(65), "'user 42'"}) {
            assertEquals("No se pudo vincular la compra con esta cuenta.",
                store("purchase", "{obfuscatedAccountId:" + accountId + "}").getString("message"));
        }
        outcome(Purchase.PurchaseState.PENDING);
        assertTrue(store("purchase", ACCOUNT).getBoolean("pending"));
        outcome(Purchase.PurchaseState.PURCHASED);
        JSONObject paid = store("purchase", ACCOUNT);
        assertEquals("talreren_lifetime", paid.getString("productId"));
        // The stub makes the token a random UUID and the order id a GPA.-prefixed UUID, so neither
        // is empty.
        assertFalse(paid.getString("purchaseToken").isEmpty() || paid.getString("orderId").isEmpty());
        // A new purchase is not yet acknowledged and is not marked as restored.
        assertFalse(paid.getBoolean("acknowledged") || paid.getBoolean("restored"));
        String purchase = "{pluginId:TalreRenStore,methodName:purchase,options:" + ACCOUNT + "}";
        // The second call is rejected while the first is still waiting on the main looper, so its
        // error comes first in the list and the first purchase's success second.
        List<JSONObject> both = host.send(purchase, purchase);
        assertEquals("Ya hay una compra en curso.", both.get(0).getJSONObject("error").getString("message"));
        assertTrue(both.get(1).getBoolean("success"));
    }

    @Test
    public void testPurchase() throws JSONException {
        // Refused unless the app is debuggable; once the flag is set, the flow runs and, with
        // outcome 0, ends cancelled.
        assertEquals("La compra de prueba solo está disponible en una compilación de desarrollo.",
            store("testPurchase", ACCOUNT).getString("message"));
        host.activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(store("testPurchase", ACCOUNT).getBoolean("cancelled"));
    }

    @Test
    public void restore() throws JSONException {
        // Nothing bought yet, so restore reports restored as false.
        assertFalse(store("restore", "{}").getBoolean("restored"));
        outcome(Purchase.PurchaseState.PURCHASED);
        String token = store("purchase", ACCOUNT).getString("purchaseToken");
        // restore finds the purchase the same billing client holds, with the same token.
        JSONObject restored = store("restore", "{}");
        assertTrue(restored.getBoolean("restored"));
        assertEquals(token, restored.getString("purchaseToken"));
    }

    @Test
    public void finish() throws JSONException {
        outcome(Purchase.PurchaseState.PURCHASED);
        String token = "{purchaseToken:'" + store("purchase", ACCOUNT).getString("purchaseToken") + "'}";
        // Finishing the same token twice resolves without data both times, so a repeated finish is
        // accepted.
        assertNull(store("finish", token));
        assertNull(store("finish", token));
        // A blank token is refused by the plugin itself. An unknown one reaches the stub, which
        // answers ITEM_NOT_OWNED, and that comes back as Play failing to confirm.
        assertEquals("Compra no válida.", store("finish", "{purchaseToken:' '}").getString("message"));
        assertEquals("Google Play no pudo confirmar la compra.", store("finish", "{purchaseToken:x}").getString("message"));
    }

    @Test
    public void closingRejectsThePurchaseInFlight() throws Exception {
        // The plugin instance is taken before closing, so its billing client can still be checked
        // afterwards.
        Object plugin = host.activity.getBridge().getPlugin("TalreRenStore").getInstance();
        // post, not send: the purchase flow is left queued on the main looper when close starts.
        host.post("{pluginId:TalreRenStore,methodName:purchase,options:" + ACCOUNT + "}");
        assertEquals("La compra se interrumpió al cerrar la aplicación.", host.close().get(0).getJSONObject("error").getString("message"));
        // The plugin's billing client must not be left ready once the app has closed.
        assertFalse(ReflectionHelpers.<BillingClient>getField(plugin, "billingClient").isReady());
    }
}

/*
 * Checks the direct edition's checkout plugin on the direct apk through Host.Direct: a valid https
 * checkout link is opened as a VIEW intent, other URL forms are refused without starting anything,
 * and a missing browser is reported as an error.
 */
package eu.talreren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Direct.class)
public class TalreRenStripeTestPluginTest {
    private static final String CHECKOUT = "https://checkout.stripe.com/c/pay/1";
    private final Host host = new Host();

    private String open(String options) throws JSONException {
        // Returns the error object as text, or "null" when the call resolved without one.
        return host.call("TalreRenStripeTest", "open", options).optJSONObject("error") + "";
    }

    @Test
    public void startsTheDirectEdition() {
        assertNotNull(host.activity.getBridge().getPlugin("TalreRenStripeTest"));
        assertNull(host.activity.getBridge().getPlugin("TalreRenStore"));
        // The WebView's user agent must end with the direct edition's marker.
        assertTrue(host.activity.getBridge().getWebView().getSettings().getUserAgentString().endsWith(" TalreRenDirect/1"));
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void open() throws JSONException {
        assertEquals("null", open("{url:'" + CHECKOUT + "'}"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(CHECKOUT, intent.getDataString());
        for (String options : new String[] {"{url:'http://checkout.stripe.com/c/pay/1'}", "{url:'https://checkout.stripe.com:443/c/pay/1'}",
            "{url:'https://user@checkout.stripe.com/c/pay/1'}", "{url:'https://example.com/c/pay/1'}", "{}"}) {
            // Plain http, an explicit port 443, a user part, another host and a missing url are
            // each refused with the same message.
            assertEquals("{\"message\":\"Invalid checkout URL\"}", open(options));
        }
        // None of the refused URLs started an activity.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
        // checkActivities(true) makes starting an activity with no handler throw, as on a device
        // without a browser, so the plugin answers No browser available.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals("{\"message\":\"No browser available\"}", open("{url:'" + CHECKOUT + "'}"));
    }
}

/*
 * Exposes a TalreRenStripeTest plugin whose open method hands a Stripe checkout URL to an external
 * activity, accepting only https links to checkout.stripe.com.
 */
package eu.talreren.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TalreRenStripeTest")
public class TalreRenStripeTestPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String value = call.getString("url");
        Uri url = Uri.parse(value == null ? "" : value);
        // The authority must match exactly, so an added port, user info or other host fails; a
        // null url parses as empty and fails the scheme test.
        if (!"https".equals(url.getScheme()) || !"checkout.stripe.com".equals(url.getEncodedAuthority())) {
            call.reject("Invalid checkout URL");
            return;
        }
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, url));
            call.resolve();
        } catch (ActivityNotFoundException exception) {
            call.reject("No browser available");
        }
    }
}

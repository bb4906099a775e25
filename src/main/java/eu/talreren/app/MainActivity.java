/*
 * Sets up the app's Capacitor activity, marks its window secure, and picks the native plugin the
 * web layer gets. A boolean manifest meta-data flag chooses between the Google Play billing plugin
 * and the Stripe checkout plugin. In the Stripe case it also tags the WebView user agent.
 */
package eu.talreren.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing FLAG_SECURE as both value and mask sets only that flag, so screenshots and
        // screen recording cannot capture the window.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
    }

    @Override
    protected void load() {
        // Defaults to the Play edition: a missing meta-data bundle, a missing key, or a failed
        // package lookup all leave it false.
        boolean stripeTest = false;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                getPackageName(),
                PackageManager.GET_META_DATA
            );
            stripeTest = info.metaData != null &&
                info.metaData.getBoolean("eu.talreren.STRIPE_TEST");
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (!stripeTest) {
            registerPlugin(TalreRenStorePlugin.class);
            super.load();
            return;
        }

        registerPlugin(TalreRenStripeTestPlugin.class);
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        WebSettings settings = webView.getSettings();
        // Appends a marker the web code can match, e.g. "<default agent> TalreRenDirect/1".
        settings.setUserAgentString(
            settings.getUserAgentString() + " TalreRenDirect/1"
        );
        Log.i("TalreRen", "Direct Android edition initialized");
        super.load();
    }
}

/*
 * Runs the app's Capacitor bridge inside Robolectric and talks to it the way the page's JS does.
 * The constructor builds and starts MainActivity. Each call then goes to the androidBridge
 * interface as a JSON message with a new callbackId. The bridge runs plugin methods on its own
 * handler thread and answers by evaluating a fromNative script in the WebView. answers() therefore
 * pumps that thread and the main looper in turn, and pulls the JSON out of every newly evaluated
 * script. lastScript is the shared mark that stops one script from being read twice. close ends
 * the activity and waits for the plugin thread, so it comes after all other calls.
 */
package eu.talreren.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Plays the phone and the web page: starts MainActivity on Capacitor's bridge, posts calls to it as
 * the page's JS does, and reads back the answers. As a test it is the start (see the README).
 */
@RunWith(Host.Edition.class)
public class Host {
    /**
     * The prefix of each answer script; collect strips it and the closing ')' to leave the JSON.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final ShadowWebView webView;
    /**
     * Capacitor's handler thread for plugin calls; idling its looper runs the queued plugin work
     * before answers are read.
     */
    private final HandlerThread plugins;
    /**
     * The last script already judged, compared by reference in collect.
     */
    private String lastScript;
    /**
     * Counts up from 1 across every call of this Host, so each message carries a new callbackId
     * string.
     */
    private int callbackId;

    public Host() {
        // Robolectric has no WebView provider, which would tell the WebView package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start, resume and visible, so the bridge and its WebView exist
        // before the lines below read them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = shadowOf(activity.getBridge().getWebView());
        // Read by reflection, so it depends on the Bridge keeping a field of exactly this name.
        plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
        // Marks whatever startup already evaluated, so the first answers() call does not report it
        // as an answer.
        lastScript = webView.getLastEvaluatedJavascript();
    }

    /** Posts a call, with pluginId, methodName and options, and lets the plugin thread run it. */
    void post(String call) throws JSONException {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            new JSONObject(call).put("type", "message").put("callbackId", "" + ++callbackId).toString());
        // Runs what the plugin thread has queued so far; anything it posts to the main looper
        // waits until answers() runs.
        shadowOf(plugins.getLooper()).idle();
    }

    /**
     * Every call is posted before any answer is read, so the list follows the order the bridge
     * evaluates answers in, not the order of calls; two purchases sent together give both answers
     * in one list.
     */
    List<JSONObject> send(String... calls) throws JSONException {
        for (String call : calls) post(call);
        return answers();
    }

    /**
     * org.json accepts unquoted keys and values, so a pluginId like TalreRenStore is read as a
     * bare string. Only the first answer is returned, and a call that answers nothing makes get(0)
     * throw IndexOutOfBoundsException.
     */
    JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        return send("{pluginId:" + pluginId + ",methodName:" + methodName + ",options:" + options + "}").get(0);
    }

    /** Runs the plugin thread and the main thread until both are idle, and returns the answers. */
    List<JSONObject> answers() throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Loops because a main-thread task can queue more plugin work, and a plugin task can post
        // to the main looper; it ends once the main looper is drained and the plugin thread is
        // idle or dead.
        do {
            // The isAlive guard keeps a finished thread, as after close, from being idled.
            if (plugins.isAlive()) shadowOf(plugins.getLooper()).idle();
            collect(answers);
            // One task at a time, because getLastEvaluatedJavascript keeps only the latest script;
            // draining the looper in one go would hide all but the last of two answers evaluated
            // back to back.
            while (!main.isIdle()) {
                main.runOneTask();
                collect(answers);
            }
        } while (plugins.isAlive() && !shadowOf(plugins.getLooper()).isIdle());
        return answers;
    }

    private void collect(List<JSONObject> answers) throws JSONException {
        String script = webView.getLastEvaluatedJavascript();
        // Reference inequality, not equals: a new answer with the same text is a new String object
        // and still counts, while an unchanged last script is skipped. Scripts without the ANSWER
        // prefix are passed over.
        if (script != lastScript && script.startsWith(ANSWER)) {
            // For "window.Capacitor.fromNative({...})", the substring drops the 28-character
            // prefix and the final ')', leaving "{...}".
            answers.add(new JSONObject(script.substring(ANSWER.length(), script.length() - 1)));
        }
        // Updated for every script, answer or not, so each one is judged once.
        lastScript = script;
    }

    @Test
    public void start() throws Exception {
        // One call per line from the file named by the calls system property; without -Dcalls,
        // Paths.get(null) throws NullPointerException.
        for (String call : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            System.out.println("> " + call);
            print(send(call));
        }
        // Closing last also prints what the app answers while shutting down.
        print(close());
    }

    /** Closes the app, and returns the answers that it sends on the way. */
    List<JSONObject> close() throws Exception {
        // Tear-down goes through the normal lifecycle; join blocks until the plugin thread ends,
        // so it hangs if destroying the activity does not quit that thread.
        controller.pause().stop().destroy();
        plugins.join();
        // Answers evaluated during tear-down are still collected, and answers() skips the dead
        // plugin thread.
        return answers();
    }

    private void print(List<JSONObject> answers) {
        answers.forEach(answer -> System.out.println("< " + answer));
        // Drains every started intent, so each is printed once and none are left for later
        // getNextStartedActivity checks.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started " + intent.getAction() + " " + intent.getDataString());
        }
    }

    /** Runs a test on the Play edition's resource apk, or on the direct one's with -Dedition=direct. */
    public static class Edition extends RobolectricTestRunner {
        /**
         * Defaults to play when -Dedition is absent; Direct replaces it with direct.
         */
        String edition = System.getProperty("edition", "play");

        public Edition(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // With the edition play these resolve to target/play/AndroidManifest.xml and
            // target/play.apk, relative to the working directory.
            properties.setProperty("android_merged_manifest", "target/" + edition + "/AndroidManifest.xml");
            properties.setProperty("android_resource_apk", "target/" + edition + ".apk");
            // The R class package that Robolectric binds these resources to, Capacitor's rather
            // than the app's.
            properties.setProperty("android_custom_package", "com.getcapacitor.android");
            return properties;
        }
    }

    /**
     * For test classes that must run on the direct edition's apk, whatever -Dedition says.
     */
    public static class Direct extends Edition {
        public Direct(Class<?> testClass) throws InitializationError {
            super(testClass);
            edition = "direct";
        }
    }

    /** The ServiceWorkerController that the missing WebView provider would give. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        /**
         * Each call gives a new controller: reading its settings gives null, and the client it is
         * handed is ignored.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}

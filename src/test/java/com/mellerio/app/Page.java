/*
 * Stands in for the web page in JVM tests. It launches MainActivity with state from earlier tests
 * cleared, then posts JSON messages to the bridge's JavaScript interface. Replies come from a
 * WebView shadow that records every fromNative script. Calls and replies meet in a static list
 * matched by callback id. The await method idles the main looper until the wanted reply appears or
 * five seconds pass.
 */
package com.mellerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Plays the web page: posts calls to Capacitor's "androidBridge" as the page's JavaScript does,
 * and reads the answers that the bridge hands to window.Capacitor.fromNative in the WebView.
 */
final class Page {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    /**
     * Static, because the recorder shadow has no link to a Page. Copy-on-write, so answer can
     * remove an entry inside its loop and the recorder can add while answer reads.
     */
    private static final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    /**
     * Never reset, so callback ids stay unique across every test of a run.
     */
    private static int lastId;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler bridge;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        // The shadow keeps added JavaScript interfaces by name; the one under androidBridge is
        // cast to MessageHandler so send can post to it directly.
        bridge = (MessageHandler) ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("androidBridge");
    }

    /** Starts MainActivity as Android does, with the given launch intent (or the launcher's). */
    static Page launch(Intent intent) {
        // Robolectric keeps static fields from one test to the next, where a real start is a new
        // process: no cover left over, and no FileProvider paths cached for another test's folders.
        ReflectionHelpers.setStaticField(LaunchCoverPlugin.class, "cover", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Replies left from the previous test are dropped so answer cannot pick them up.
        answers.clear();
        // setup takes the activity through create, start, resume and visible, so the bridge and
        // its WebView exist before the constructor looks them up.
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    static Page launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Another app on the phone that handles the intent: with an activity, or else a service. */
    static void handledByAnotherApp(Intent intent, boolean activity) {
        ResolveInfo handler = new ResolveInfo();
        // The ternary fills the matching field of the ResolveInfo and keeps it as component, so
        // the names below go on whichever was made.
        ComponentInfo component = activity
            ? (handler.activityInfo = new ActivityInfo()) : (handler.serviceInfo = new ServiceInfo());
        component.packageName = "org.example.other";
        component.name = "org.example.other.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Posts a call and returns its callback id; the answer is read with {@link #answer}. */
    String send(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++lastId);
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Calls a plugin method and waits for its answer. */
    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return answer(send(plugin, method, options));
    }

    JSONObject call(String plugin, String method) throws Exception {
        return call(plugin, method, new JSONObject());
    }

    /** Opens a listener as the page's addListener does; its events are read with {@link #answer}. */
    String listen(String plugin, String event) throws Exception {
        // The addListener reply and every later event carry this call's id, which is why a
        // listener's events are read by it.
        return send(plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /** The next answer to the given call (or event of the given listener), in the order sent. */
    static JSONObject answer(String id) throws InterruptedException {
        return await(() -> {
            // Scans in arrival order and removes the first match, so repeated events for one
            // listener come out oldest first.
            for (JSONObject answer : answers) {
                if (id.equals(answer.optString("callbackId"))) {
                    answers.remove(answer);
                    return answer;
                }
            }
            return null;
        });
    }

    /** Runs the main looper until the value is there: plugin methods run on the bridge's thread. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Each pass idles the main looper so posted work runs, checks the value, then sleeps 5 ms.
        // After 5000 ms of wall time the loop gives up; a supplier must return null until ready.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
        }
        throw new AssertionError("timed out");
    }

    /** WebView as Robolectric gives it, keeping every script that the bridge evaluates. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (script.startsWith(FROM_NATIVE)) {
                try {
                    // Strips the prefix and the final character, the closing parenthesis:
                    // window.Capacitor.fromNative({...}) leaves {...}.
                    answers.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                } catch (Exception e) {
                    // A reply that is not valid JSON fails the test with the whole script in the
                    // message.
                    throw new AssertionError(script, e);
                }
            }
        }
    }
}

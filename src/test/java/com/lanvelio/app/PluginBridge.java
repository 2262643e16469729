/*
 * Launches MainActivity and calls the AppBlocker plugin through Capacitor's androidBridge
 * interface, as the page's script does, then parses the reply out of the JavaScript the bridge
 * evaluates.
 */
package com.lanvelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Launches MainActivity and calls the AppBlocker plugin as the app's JavaScript does. */
final class PluginBridge {
    /**
     * The launched app, which tests also use to deliver new intents to the activity.
     */
    final ActivityController<MainActivity> app;

    PluginBridge(Intent intent) {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static void runLoopers() {
        // Work posted while one looper idles may land on another, so every looper is idled in
        // three passes.
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    /** Posts what native-bridge.js posts, and returns what the bridge sends back to the page. */
    JSONObject call(String method, JSONObject options) throws Exception {
        WebView wv = app.get().getBridge().getWebView();
        MessageHandler h = (MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge");
        // The method name doubles as the callbackId.
        h.postMessage(new JSONObject().put("callbackId", method).put("pluginId", "AppBlocker")
            .put("methodName", method).put("options", options).toString());
        runLoopers();
        String js = shadowOf(wv).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        assertTrue(js, js.startsWith(prefix));
        // The reply is the argument of window.Capacitor.fromNative, so the prefix and the closing
        // parenthesis are cut away to leave the JSON.
        JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
        assertEquals(method, reply.getString("methodName"));
        return reply;
    }

    JSONObject ok(String method, JSONObject options) throws Exception {
        JSONObject reply = call(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // A resolved call without data gives an empty object.
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    String rejected(String method, JSONObject options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        // A rejection carries its text in error.message.
        return reply.getJSONObject("error").getString("message");
    }
}

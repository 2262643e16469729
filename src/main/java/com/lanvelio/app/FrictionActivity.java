package com.lanvelio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conscious pause. Shown full-screen on top of a risky app. It loads a
 * bundled, offline WebView page in gate mode and drives this activity through
 * a JavaScript bridge:
 *   LanvelioGate.getState()  -> JSON for this pending app
 *   LanvelioGate.approve(minutes, toll, why) -> opens a session, queues event, finishes
 *   LanvelioGate.deny()      -> walkaway, returns to launcher, finishes
 *   LanvelioGate.regret(bool)-> records the calibration verdict
 */
public class FrictionActivity extends Activity {

    public static final String EXTRA_PKG = "pkg";
    public static final String EXTRA_APP = "app";
    private static final String TAG = "LanvelioGate";

    /** True while the gate is up. */
    public static volatile boolean showing = false;

    /** The package this gate is standing between the user and. */
    public static volatile String showingPkg = "";

    private WebView wv;
    private String pkg = "";
    private String appName = "this app";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        showing = true;

        Intent i = getIntent();
        if (i != null) {
            String p = i.getStringExtra(EXTRA_PKG);
            String n = i.getStringExtra(EXTRA_APP);
            if (p != null) pkg = p;
            if (n != null) appName = n;
        }
        showingPkg = pkg;

        wv = new WebView(this);
        wv.setBackgroundColor(Color.parseColor("#04120F")); // dark background, no white flash before the page loads
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);   // the gate is code, not a page
        s.setAllowFileAccess(true);     // load bundled asset
        s.setTextZoom(100);
        s.setSupportZoom(false);
        wv.addJavascriptInterface(new GateBridge(), "LanvelioGate");

        setContentView(wv);
        wv.loadUrl("file:///android_asset/public/friction.html");
    }

    /** A second open intent replaces the gate's subject rather than stacking. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Extras missing from the new intent keep the current values.
        String p = pkg, n = appName;
        if (intent != null) {
            String ip = intent.getStringExtra(EXTRA_PKG);
            String in = intent.getStringExtra(EXTRA_APP);
            if (ip != null) p = ip;
            if (in != null) n = in;
        }
        // The same package with a live WebView keeps the page as it is, without reloading.
        if (p.equals(pkg) && wv != null) return; // same app, already standing there
        pkg = p; appName = n; showingPkg = pkg;
        if (wv != null) wv.loadUrl("file:///android_asset/public/friction.html");
    }

    @Override
    protected void onDestroy() {
        showing = false;
        showingPkg = "";
        if (wv != null) { try { wv.destroy(); } catch (Exception ignored) {} }
        super.onDestroy();
    }

    /** Back leaves to the home screen, never to the app behind the gate. */
    @Override
    public void onBackPressed() {
        goHomeAndClose();
    }

    private void goHomeAndClose() {
        try {
            Intent h = new Intent(Intent.ACTION_MAIN);
            h.addCategory(Intent.CATEGORY_HOME);
            h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(h);
        } catch (Exception e) { Log.w(TAG, "home intent failed", e); }
        finishAndRemoveTask(); // clear us out of recents
    }

    /**
     * Fields are read when each call is made, so after onNewIntent the bridge reports the new app.
     */
    private class GateBridge {
        private SharedPreferences prefs() {
            return getSharedPreferences(AppBlockerService.PREFS, MODE_PRIVATE);
        }

        @JavascriptInterface
        public String getState() {
            SharedPreferences p = prefs();
            JSONObject o = new JSONObject();
            try {
                int opens = AppBlockerService.opensToday(p, pkg);
                o.put("app", appName);
                o.put("pkg", pkg);
                // Whole minutes, truncated, so 119,999 ms reports 1.
                o.put("usageMin", AppBlockerService.usageTodayMs(p, pkg) / 60000L);
                o.put("opensToday", opens);
                // Tier is opens plus one, capped at 4: no opens gives 1, five opens gives 4.
                o.put("tier", Math.min(opens + 1, 4));
                o.put("toll", AppBlockerService.tollFor(opens));
                o.put("dwellSec", AppBlockerService.dwellSecNow(p));
                long pts = p.getLong(AppBlockerService.KEY_POINTS_CACHE, -1);
                if (pts >= 0) o.put("points", pts);
                String last = p.getString(AppBlockerService.KEY_LAST_SESS, "");
                // More than two characters are required, so an empty string or "{}" is not treated
                // as a pending verdict.
                if (last != null && last.length() > 2) o.put("pendingRegret", new JSONObject(last));
                String verdicts = p.getString(AppBlockerService.KEY_VERDICTS, "[]");
                o.put("verdicts", new JSONArray(verdicts));
            } catch (Exception e) {
                Log.w(TAG, "getState", e);
            }
            return o.toString();
        }

        @JavascriptInterface
        public void approve(final int minutes, final int toll, final String why) {
            // Clamp the page's request to 1..30 minutes, so 45 becomes 30 and 0 or a negative
            // becomes 1.
            final int mins = Math.max(1, Math.min(minutes, 30));
            // Bridge calls arrive on a WebView background thread, so session writes and finishing
            // are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences p = prefs();
                    long now = System.currentTimeMillis();
                    // The session ends at now plus mins in ms; the long literal keeps the product
                    // out of int range, so 30 minutes adds 1,800,000.
                    AppBlockerService.startSession(p, pkg, appName, now + mins * 60000L);
                    AppBlockerService.recordOpen(p, pkg, now);
                    // The toll is always logged as a deduction, whatever sign the page sends.
                    AppBlockerService.queueEvent(p, "toll", appName, -Math.abs(toll), why, now);
                    // deduct the toll from the cached point balance, if one is known
                    long cur = p.getLong(AppBlockerService.KEY_POINTS_CACHE, -1);
                    // A balance of -1 means unknown and is left alone; otherwise it floors at
                    // zero, so a balance of 5 with a toll of 8 becomes 0.
                    if (cur >= 0) p.edit().putLong(AppBlockerService.KEY_POINTS_CACHE, Math.max(0, cur - Math.abs(toll))).commit();
                    Log.i(TAG, "approved " + pkg + " for " + mins + " min, toll " + toll);
                    finishAndRemoveTask();
                }
            });
        }

        @JavascriptInterface
        public void deny() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences p = prefs();
                    AppBlockerService.queueEvent(p, "walkaway", appName, 0, "", System.currentTimeMillis());
                    goHomeAndClose();
                }
            });
        }

        @JavascriptInterface
        public void regret(boolean worth) {
            // Only preferences are touched here, so this runs on the bridge thread without
            // posting.
            SharedPreferences p = prefs();
            AppBlockerService.recordVerdict(p, worth);
            AppBlockerService.queueEvent(p, "verdict", appName, worth ? 1 : 0, "", System.currentTimeMillis());
        }
    }
}

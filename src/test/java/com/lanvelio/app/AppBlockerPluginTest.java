/*
 * Drives the AppBlocker plugin end to end through a PluginBridge that launches MainActivity and
 * posts calls as the page's script would, then checks the replies, the stored preferences and any
 * started activities. The ok and rejected helpers launch the app with no intent if nothing is
 * running yet. A test that needs a start intent or the activity object itself therefore calls
 * launch first. The tests cover the lock rules, the accessibility setting, friction data, the
 * event log, the browser and settings intents, and the one-time auth token handoff.
 */
package com.lanvelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The app's start, and the plugin called as the app's JavaScript calls it: through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppBlockerPluginTest {

    /**
     * Set by launch; each launch builds a fresh activity, and later ok and rejected calls go to
     * the newest one.
     */
    private PluginBridge js;

    @After
    public void tearDown() {
        // lastBlocked is static, so it is reset to keep a block recorded in one test out of the
        // next.
        AppBlockerService.lastBlocked = "";
    }

    private MainActivity launch(Intent intent) {
        js = new PluginBridge(intent);
        return js.app.get();
    }

    private JSONObject ok(String method, JSONObject options) throws Exception {
        if (js == null) launch(null);
        return js.ok(method, options);
    }

    private String rejected(String method, JSONObject options) throws Exception {
        if (js == null) launch(null);
        return js.rejected(method, options);
    }

    /**
     * The plugin takes until as epoch milliseconds in a string, so the deadline is sent as text.
     */
    private static JSONObject until(long msFromNow) throws Exception {
        return new JSONObject().put("until", String.valueOf(System.currentTimeMillis() + msFromNow));
    }

    /**
     * The preferences file that the service and the plugin share, reached through the current
     * activity.
     */
    private SharedPreferences prefs() {
        return js.app.get().getSharedPreferences(AppBlockerService.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void appStartsTheBridgeWithThePluginAndTheWebAssets() throws Exception {
        MainActivity a = launch(null);
        assertTrue(a.getBridge().getPlugin("AppBlocker").getInstance() instanceof AppBlockerPlugin);
        assertEquals("http://localhost", shadowOf(a.getBridge().getWebView()).getLastLoadedUrl());
        assertEquals("public", a.getBridge().getLocalServer().getBasePath());
        a.getAssets().open("public/index.html").close();
    }

    @Test
    public void setLockStartsExtendsNeverShrinksAndCaps() throws Exception {
        JSONObject r = ok("setLock", until(10 * 60000L).put("whatsappAllowed", true));
        long left = Long.parseLong(r.getString("msLeft"));
        assertTrue(left > 9 * 60000L && left <= 10 * 60000L);
        assertTrue(Long.parseLong(r.getString("until")) - System.currentTimeMillis() > 9 * 60000L);
        assertTrue(ok("getStatus", new JSONObject()).getBoolean("whatsappAllowed"));

        // A shorter request leaves the 10 minute lock in place, yet whatsappAllowed drops back to
        // false because it was not passed again.
        r = ok("setLock", until(5 * 60000L));
        assertTrue(Long.parseLong(r.getString("msLeft")) > 9 * 60000L);
        assertFalse(ok("getStatus", new JSONObject()).getBoolean("whatsappAllowed"));

        // Asking for 180 minutes is capped: the reply gives 91 minutes left, give or take a
        // second.
        r = ok("setLock", until(3 * 60 * 60000L));
        assertEquals(91 * 60000L, Long.parseLong(r.getString("msLeft")), 1000);
    }

    @Test
    public void setLockRejectsAMissingOrZeroUntil() throws Exception {
        assertEquals("until (epoch ms, as a string) required", rejected("setLock", new JSONObject()));
        // A zero deadline is refused just like a missing one, and no lock is left behind.
        assertEquals("until (epoch ms, as a string) required", rejected("setLock", new JSONObject().put("until", "0")));
        assertFalse(ok("getStatus", new JSONObject()).getBoolean("locked"));
    }

    @Test
    public void clearLockReleasesANearlyEndedLockOnly() throws Exception {
        // A lock 4 seconds from its end may be cleared, which also resets lockEnd to 0 and
        // whatsappAllowed to false; one with 10 minutes to go is refused.
        ok("setLock", until(4000L).put("whatsappAllowed", true));
        ok("clearLock", new JSONObject());
        JSONObject s = ok("getStatus", new JSONObject());
        assertFalse(s.getBoolean("locked"));
        assertEquals("0", s.getString("lockEnd"));
        assertFalse(s.getBoolean("whatsappAllowed"));

        ok("setLock", until(10 * 60000L));
        assertEquals("lock still running", rejected("clearLock", new JSONObject()));
        assertTrue(ok("getStatus", new JSONObject()).getBoolean("locked"));
    }

    @Test
    public void isEnabledReadsTheSystemSettingInEitherForm() throws Exception {
        MainActivity a = launch(null);
        assertFalse(ok("isEnabled", new JSONObject()).getBoolean("enabled"));
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        // The setting is a colon-separated list; here the match sits in second place, in upper
        // case and in the short .AppBlockerService form.
        Settings.Secure.putString(a.getContentResolver(), key, "other.app/.Svc:COM.LANVELIO.APP/.AppBlockerService");
        assertTrue(ok("isEnabled", new JSONObject()).getBoolean("enabled"));
        // The fully qualified component form is recognised too, and getStatus reports the same
        // enabled flag.
        Settings.Secure.putString(a.getContentResolver(), key, "com.lanvelio.app/com.lanvelio.app.AppBlockerService");
        assertTrue(ok("getStatus", new JSONObject()).getBoolean("enabled"));
    }

    @Test
    public void getStatusReportsTheRunningServiceTheLockAndTheLastBlockedApp() throws Exception {
        ServiceController<AppBlockerService> svc = Robolectric.buildService(AppBlockerService.class).create();
        try {
            // onServiceConnected is called by hand, as the system would after binding; from then
            // on the service counts as running.
            svc.get().onServiceConnected();
            ok("setLock", until(2 * 60000L));
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            e.setPackageName("com.instagram.android");
            // Opening a blocked app during the lock records it as lastBlocked, which getStatus
            // then reports.
            svc.get().onAccessibilityEvent(e);

            JSONObject s = ok("getStatus", new JSONObject());
            assertTrue(s.getBoolean("serviceRunning"));
            assertTrue(s.getBoolean("locked"));
            long secondsLeft = Long.parseLong(s.getString("secondsLeft"));
            // Two minutes is 120 seconds; the lower bound leaves room for the time spent between
            // the calls.
            assertTrue(secondsLeft > 100 && secondsLeft <= 120);
            assertEquals(System.currentTimeMillis() + secondsLeft * 1000, Long.parseLong(s.getString("lockEnd")), 2000);
            assertEquals("com.instagram.android", s.getString("lastBlocked"));
        } finally {
            svc.destroy();
        }
        // Once the service is destroyed, getStatus no longer reports it running.
        assertFalse(ok("getStatus", new JSONObject()).getBoolean("serviceRunning"));
    }

    @Test
    public void frictionSwitchPointsAndState() throws Exception {
        JSONObject st = ok("getFrictionState", new JSONObject());
        assertTrue(st.getBoolean("frictionOn"));
        // pointsCache reads -1 until points are synced, and friction starts switched on with an 8
        // second dwell.
        assertEquals("-1", st.getString("pointsCache"));
        assertEquals(8, st.getInt("dwellSec"));

        assertFalse(ok("setFrictionEnabled", new JSONObject().put("on", false)).getBoolean("on"));
        // A negative point total is stored as 0 in the cache.
        ok("syncPoints", new JSONObject().put("points", -7));
        AppBlockerService.recordOpen(prefs(), "com.reddit.frontpage", System.currentTimeMillis());
        AppBlockerService.recordVerdict(prefs(), true);

        st = ok("getFrictionState", new JSONObject());
        assertFalse(st.getBoolean("frictionOn"));
        assertEquals("0", st.getString("pointsCache"));
        // After the recorded open and verdict, the dwell reads 16 seconds instead of 8.
        assertEquals(16, st.getInt("dwellSec"));
        // opensToday and verdicts arrive as JSON strings, so they are parsed a second time here.
        assertEquals(1, new JSONObject(st.getString("opensToday")).getInt("com.reddit.frontpage"));
        assertTrue(new JSONArray(st.getString("verdicts")).getJSONObject(0).getBoolean("worth"));
    }

    @Test
    public void drainEventsReturnsThePendingLogOnce() throws Exception {
        assertEquals("[]", ok("drainEvents", new JSONObject()).getString("events"));
        AppBlockerService.queueEvent(prefs(), "walkaway", "Reddit", 0, "", 42L);
        // Draining returns the queued event and empties the log, so the next drain yields [].
        JSONArray ev = new JSONArray(ok("drainEvents", new JSONObject()).getString("events"));
        assertEquals(1, ev.length());
        assertEquals("walkaway", ev.getJSONObject(0).getString("t"));
        assertEquals("[]", ok("drainEvents", new JSONObject()).getString("events"));
    }

    @Test
    public void openUrlOpensTheLinkInABrowser() throws Exception {
        MainActivity a = launch(null);
        // The surrounding spaces are trimmed before the link is parsed into the view intent.
        ok("openUrl", new JSONObject().put("url", " https://example.org/login "));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://example.org/login"), i.getData());
    }

    @Test
    public void openUrlRejectsAnEmptyUrlAndAMissingBrowser() throws Exception {
        MainActivity a = launch(null);
        assertEquals("url required", rejected("openUrl", new JSONObject().put("url", "  ")));
        // With activity checking on, starting an intent that nothing resolves throws, and the
        // plugin turns that into the no browser error.
        shadowOf(a.getApplication()).checkActivities(true);
        assertEquals("no browser available", rejected("openUrl", new JSONObject().put("url", "https://example.org")));
    }

    @Test
    public void consumeAuthTokenHandsOverTheLinksTokenOnce() throws Exception {
        // The token from the launch link is handed over once; the second call finds it consumed
        // and returns an empty string.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lanvelio.app://auth?id_token=tok1")));
        assertEquals("tok1", ok("consumeAuthToken", new JSONObject()).getString("idToken"));
        assertEquals("", ok("consumeAuthToken", new JSONObject()).getString("idToken"));

        // A later link without id_token stores nothing, and one carrying a new token makes that
        // token available again.
        js.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lanvelio.app://auth?state=x")));
        assertEquals("", ok("consumeAuthToken", new JSONObject()).getString("idToken"));
        js.app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.lanvelio.app://auth?id_token=tok2")));
        assertEquals("tok2", ok("consumeAuthToken", new JSONObject()).getString("idToken"));
    }

    @Test
    public void openSettingsOpensTheAccessibilitySettings() throws Exception {
        MainActivity a = launch(null);
        ok("openSettings", new JSONObject());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, i.getAction());
    }
}

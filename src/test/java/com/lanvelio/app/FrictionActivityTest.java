/*
 * Launches FrictionActivity with the extras the service sends and calls the methods its page
 * reaches through the LanvelioGate JavaScript interface. The tests check the JSON state the page
 * gets, and what each choice writes to the shared preferences: sessions, opens, pending events,
 * verdicts and the points cache. They also check how the gate is declared and how it treats a
 * second launch.
 */
package com.lanvelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/** The gate as the service launches it, driven through its page's LanvelioGate interface. */
@RunWith(RobolectricTestRunner.class)
public class FrictionActivityTest {

    private static final String INSTAGRAM = "com.instagram.android";
    /**
     * The asset the gate's WebView loads, compared here with the last loaded URL.
     */
    private static final String PAGE = "file:///android_asset/public/friction.html";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The service's preferences file, used to plant inputs and read results.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(AppBlockerService.PREFS, Context.MODE_PRIVATE);
    private ActivityController<FrictionActivity> gate;

    private static Intent gateIntent(Context c, String pkg, String app) {
        return new Intent(c, FrictionActivity.class).putExtra(FrictionActivity.EXTRA_PKG, pkg).putExtra(FrictionActivity.EXTRA_APP, app);
    }

    private FrictionActivity launch() {
        gate = Robolectric.buildActivity(FrictionActivity.class, gateIntent(context, INSTAGRAM, "Instagram")).setup();
        return gate.get();
    }

    private WebView webView() {
        // The WebView is the first child of the activity's content frame.
        return (WebView) ((ViewGroup) gate.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page's interface as the page's script does. */
    private Object page(String method, Object... args) throws Exception {
        // Looks up the object added under LanvelioGate and invokes the first declared method with
        // the given name, so overloads would not be told apart; idling afterwards runs any work
        // the call posted to the main thread.
        Object bridge = shadowOf(webView()).getJavascriptInterface("LanvelioGate");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method)) continue;
            m.setAccessible(true);
            Object result = m.invoke(bridge, args);
            shadowOf(Looper.getMainLooper()).idle();
            return result;
        }
        throw new NoSuchMethodException(method);
    }

    private JSONObject state() throws Exception {
        return new JSONObject((String) page("getState"));
    }

    private JSONObject lastEvent() throws Exception {
        JSONArray ev = new JSONArray(prefs.getString(AppBlockerService.KEY_PEND_EVENTS, "[]"));
        // The last event in the pending log; this throws if the log is empty.
        return ev.getJSONObject(ev.length() - 1);
    }

    @Test
    public void thePageShowsThePendingAppsState() throws Exception {
        launch();
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        context.getAssets().open("public/friction.html").close();
        JSONObject s = state();
        assertEquals("Instagram", s.getString("app"));
        // With no opens or usage today, the toll is 5 and the dwell 8 s; points and pendingRegret
        // are left out rather than sent empty.
        assertEquals(5, s.getInt("toll"));
        assertEquals(8, s.getInt("dwellSec"));
        assertFalse(s.has("points"));
        assertFalse(s.has("pendingRegret"));

        AppBlockerService.recordOpen(prefs, INSTAGRAM, System.currentTimeMillis());
        prefs.edit().putString("usage_" + AppBlockerService.dayKey(), new JSONObject().put(INSTAGRAM, 125000L).toString())
            .putString(AppBlockerService.KEY_LAST_SESS, new JSONObject().put("app", "Instagram").toString()).commit();
        new PluginBridge(null).ok("syncPoints", new JSONObject().put("points", 40));
        s = state();
        assertEquals(INSTAGRAM, s.getString("pkg"));
        // 125 000 ms shows as 2 whole minutes, and with one open today the page gets tier 2, a
        // toll of 15 and a 16 s dwell.
        assertEquals(2, s.getLong("usageMin"));
        assertEquals(1, s.getInt("opensToday"));
        assertEquals(2, s.getInt("tier"));
        assertEquals(15, s.getInt("toll"));
        assertEquals(16, s.getInt("dwellSec"));
        assertEquals(40, s.getLong("points"));
        // The stored last session becomes pendingRegret, and the synced 40 points appear once the
        // cache is set.
        assertEquals("Instagram", s.getJSONObject("pendingRegret").getString("app"));
        assertEquals(0, s.getJSONArray("verdicts").length());
    }

    @Test
    public void approveOpensASessionCountsTheOpenAndPaysTheToll() throws Exception {
        launch();
        prefs.edit().putLong(AppBlockerService.KEY_POINTS_CACHE, 10L).commit();
        long before = System.currentTimeMillis();
        // With these arguments the session ends 30 minutes after the call, and the toll event
        // carries -15 with the reason. A points cache of 10 drops to 0 rather than -5, and the
        // gate then finishes.
        page("approve", 45, 15, "bored");
        long end = AppBlockerService.sessionEnd(prefs, INSTAGRAM);
        assertTrue(end >= before + 30 * 60000L && end <= System.currentTimeMillis() + 30 * 60000L);
        assertEquals(1, AppBlockerService.opensToday(prefs, INSTAGRAM));
        JSONObject toll = lastEvent();
        assertEquals("toll", toll.getString("t"));
        assertEquals(-15, toll.getInt("val"));
        assertEquals("bored", toll.getString("why"));
        assertEquals(0L, prefs.getLong(AppBlockerService.KEY_POINTS_CACHE, -1));
        assertTrue(gate.get().isFinishing());
    }

    @Test
    public void walkAwayAndBackGoHome() throws Exception {
        launch();
        // Walking away logs a walkaway event, starts the home screen, finishes the gate and opens
        // no session; Back does the same.
        page("deny");
        assertEquals("walkaway", lastEvent().getString("t"));
        assertTrue(shadowOf(gate.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(gate.get().isFinishing());
        assertEquals(0L, AppBlockerService.sessionEnd(prefs, INSTAGRAM));

        launch().onBackPressed();
        assertTrue(shadowOf(gate.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(gate.get().isFinishing());
    }

    @Test
    public void theVerdictIsKeptLastFiveAndConsumesTheEndedSession() throws Exception {
        launch();
        // Five verdicts with no ended session, then one with Instagram pending: the list keeps
        // only the last five, with the newest at the end.
        for (int i = 0; i < 5; i++) page("regret", false);
        prefs.edit().putString(AppBlockerService.KEY_LAST_SESS, new JSONObject().put("app", "Instagram").toString()).commit();
        page("regret", true);
        JSONArray verdicts = new JSONArray(prefs.getString(AppBlockerService.KEY_VERDICTS, "[]"));
        assertEquals(5, verdicts.length());
        assertEquals("Instagram", verdicts.getJSONObject(4).getString("app"));
        assertTrue(verdicts.getJSONObject(4).getBoolean("worth"));
        // The verdict consumes the pending session and logs val 1 for worth, and the page no
        // longer shows pendingRegret.
        assertFalse(prefs.contains(AppBlockerService.KEY_LAST_SESS));
        assertEquals("verdict", lastEvent().getString("t"));
        assertEquals(1, lastEvent().getInt("val"));
        assertFalse(state().has("pendingRegret"));
    }

    @Test
    public void aSecondLaunchForAnotherAppReplacesTheSubject() throws Exception {
        ActivityInfo info = context.getPackageManager().getActivityInfo(new ComponentName(context, FrictionActivity.class), 0);
        // The gate runs single-task under its own task affinity, hidden from recents and not
        // exported, so other apps cannot start it.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        assertNotEquals(context.getPackageName(), info.taskAffinity);
        assertTrue((info.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0);
        assertFalse(info.exported);

        launch();
        // about:blank marks the page, so any reload would be visible.
        webView().loadUrl("about:blank");
        // A new intent for the app already shown leaves the page as it is.
        gate.newIntent(gateIntent(context, INSTAGRAM, "Instagram"));
        assertEquals("about:blank", shadowOf(webView()).getLastLoadedUrl());

        // A different app reloads the page with the new name and updates the static showingPkg.
        gate.newIntent(gateIntent(context, "com.twitter.android", "X"));
        assertEquals(PAGE, shadowOf(webView()).getLastLoadedUrl());
        assertEquals("X", state().getString("app"));
        assertEquals("com.twitter.android", FrictionActivity.showingPkg);
    }
}

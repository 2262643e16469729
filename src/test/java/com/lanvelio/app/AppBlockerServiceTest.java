/*
 * Exercises AppBlockerService directly. Each test creates and connects the service and feeds it
 * window-change events through open. It then reads the outcome from Home actions, started
 * activities, toasts, window-manager views and the shared preferences. Time moves on the main
 * looper's fake clock, which drives the service's periodic tick, and Thread.sleep adds real
 * elapsed time where a deadline or a usage span must pass. A node-search shadow lets the service
 * read screen text from hand-built node trees.
 */
package com.lanvelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The accessibility service, driven by the calls and events Android gives it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppBlockerServiceTest.ShadowNodeSearch.class)
public class AppBlockerServiceTest {

    /** Searches the node and its children for the text, as Android does. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowNodeSearch extends ShadowAccessibilityNodeInfo {
        /**
         * The node this shadow belongs to; its text and children are read directly.
         */
        @RealObject AccessibilityNodeInfo real;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // The node is kept when its text contains the query as a case-sensitive substring;
            // each child is searched the same way, so the whole tree is covered depth first.
            if (real.getText() != null && real.getText().toString().contains(text)) found.add(real);
            for (int i = 0; i < real.getChildCount(); i++) found.addAll(real.getChild(i).findAccessibilityNodeInfosByText(text));
            return found;
        }
    }

    private static final String INSTAGRAM = "com.instagram.android";

    private ServiceController<AppBlockerService> controller;
    private AppBlockerService svc;
    private SharedPreferences prefs;

    @Before
    public void connect() {
        // create runs onCreate only; onServiceConnected is then called by hand, as after binding,
        // and idle runs the work it posts, such as the start toast.
        controller = Robolectric.buildService(AppBlockerService.class).create();
        svc = controller.get();
        prefs = svc.getSharedPreferences(AppBlockerService.PREFS, Context.MODE_PRIVATE);
        svc.onServiceConnected();
        idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
        AppBlockerService.lastBlocked = "";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Brings the given package to the foreground, then runs whatever the service posts in
     * response.
     */
    private void open(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        svc.onAccessibilityEvent(e);
        idle();
    }

    /**
     * Counts how often the service pressed Home, which is how a test sees that an app was sent
     * away.
     */
    private int homes() {
        int n = 0;
        for (int a : shadowOf(svc).getGlobalActionsPerformed()) if (a == AccessibilityService.GLOBAL_ACTION_HOME) n++;
        return n;
    }

    private void lock(long ms) {
        // Sets the remaining lock time directly, replacing whatever was left.
        AppBlockerService.setLockLeft(svc, prefs, ms);
    }

    @Test
    public void connectingConfiguresRunsAndTicks() throws Exception {
        assertTrue(AppBlockerService.isRunning());
        assertEquals("Lanvelio Shield active", ShadowToast.getTextOfLatestToast());
        // Reads the manifest declaration and its accessibility metadata to check which events the
        // system delivers and what the service may do.
        List<ResolveInfo> declared = svc.getPackageManager().queryIntentServices(
            new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(svc.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(AppBlockerService.class.getName(), declared.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.get(0).serviceInfo.permission);
        AccessibilityServiceInfo config = new AccessibilityServiceInfo(declared.get(0), svc);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED, config.eventTypes);
        assertEquals(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT, config.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT);
        assertEquals(AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS, config.flags & AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS);
        lock(60000L);
        // The stored remainder is overwritten with 1 ms. After 15 s of ticks it reads above 40 000
        // ms, about 60 000 minus 15 000, so a tick rewrites lock_left from the lock itself rather
        // than counting the stored value down.
        prefs.edit().putLong("lock_left", 1L).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(prefs.getLong("lock_left", 0L) > 40000L);
    }

    @Test
    public void hardLockSendsBlockedAppsAndWhatsappHome() throws Exception {
        lock(10 * 60000L);
        open(INSTAGRAM);
        // During a lock a blocked app is sent Home once, recorded and announced by a toast, and
        // the friction gate is not started.
        assertEquals(1, homes());
        assertEquals(INSTAGRAM, AppBlockerService.lastBlocked);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hard Lock active - blocked by Lanvelio ("));
        assertNull(shadowOf(svc).getNextStartedActivity());

        // WhatsApp is blocked during a lock unless allowed, while an app outside the list, such as
        // Chrome, is left alone.
        open("com.whatsapp");
        assertEquals(2, homes());
        open("com.android.chrome");
        assertEquals(2, homes());

        // The plugin, reached through a launched MainActivity, writes the same preferences the
        // service reads.
        PluginBridge js = new PluginBridge(null);
        js.ok("setWhatsappAllowed", new JSONObject().put("allowed", true));
        open("com.whatsapp.w4b");
        // Once allowed, WhatsApp Business passes, and lastBlocked keeps the earlier com.whatsapp.
        assertEquals(2, homes());
        assertEquals("com.whatsapp", AppBlockerService.lastBlocked);
    }

    /**
     * Builds a one-level tree, a root carrying the package and one child with the given text, for
     * the node search to scan.
     */
    private static AccessibilityNodeInfo screen(String pkg, String text) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
        child.setText(text);
        ((ShadowAccessibilityNodeInfo) shadowOf(root)).addChild(child);
        return root;
    }

    @Test
    public void settingsThatShowTheAppAreSentHomeDuringALock() {
        lock(10 * 60000L);
        shadowOf(svc).setRootInActiveWindow(screen("com.android.settings", "Wi-Fi"));
        open("com.android.settings");
        // A settings screen that does not mention Lanvelio stays open, even after 2 s of follow-up
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, homes());

        // With Lanvelio on screen, the settings app is sent Home once; the later 2 s idle must not
        // send it Home again.
        shadowOf(svc).setRootInActiveWindow(screen("com.android.settings", "Lanvelio"));
        open("com.android.settings");
        assertEquals(1, homes());
        assertEquals("Hard Lock active - Lanvelio settings are locked until it ends", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, homes());

        // With the lock ended, the same Lanvelio screen is no longer sent Home.
        lock(0L);
        open("com.android.settings");
        assertEquals(1, homes());
    }

    @Test
    public void frictionGateOpensForABlockedAppUnlessSwitchedOff() throws Exception {
        PluginBridge js = new PluginBridge(null);
        js.ok("setFrictionEnabled", new JSONObject().put("on", false));
        open(INSTAGRAM);
        assertNull(shadowOf(svc).getNextStartedActivity());

        js.ok("setFrictionEnabled", new JSONObject().put("on", true));
        // A session that ended at epoch 1 ms counts as expired.
        AppBlockerService.startSession(prefs, INSTAGRAM, "Instagram", 1L);
        open(INSTAGRAM);
        // Opening the app then starts the gate as a new task, as a start from a service requires,
        // clears the expired session, stores it as the last session and does not press Home.
        Intent gate = shadowOf(svc).getNextStartedActivity();
        assertEquals(new ComponentName(svc, FrictionActivity.class), gate.getComponent());
        assertEquals(INSTAGRAM, gate.getStringExtra(FrictionActivity.EXTRA_PKG));
        assertEquals("Instagram", gate.getStringExtra(FrictionActivity.EXTRA_APP));
        assertTrue((gate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(INSTAGRAM, AppBlockerService.lastBlocked);
        assertEquals(0L, AppBlockerService.sessionEnd(prefs, INSTAGRAM));
        assertEquals("Instagram", new JSONObject(prefs.getString(AppBlockerService.KEY_LAST_SESS, "")).getString("app"));
        assertEquals(0, homes());

        open("com.android.chrome");
        assertNull(shadowOf(svc).getNextStartedActivity());
    }

    @Test
    public void aRunningSessionLetsItsAppThroughAndAnExpiredOneIsClosedOnATick() throws Exception {
        // A session 200 ms from its end lets Instagram through and shows the remainder as 1 min.
        AppBlockerService.startSession(prefs, INSTAGRAM, "Instagram", System.currentTimeMillis() + 200);
        open(INSTAGRAM);
        assertNull(shadowOf(svc).getNextStartedActivity());
        assertEquals("Instagram session - 1 min left (Lanvelio)", ShadowToast.getTextOfLatestToast());

        // The sleep lets the 200 ms end pass in real time. The next tick, within 15 s, then closes
        // the session, records it as the last one, sends the app Home and toasts that time is up.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0L, AppBlockerService.sessionEnd(prefs, INSTAGRAM));
        assertEquals("Instagram", new JSONObject(prefs.getString(AppBlockerService.KEY_LAST_SESS, "")).getString("app"));
        assertEquals(1, homes());
        assertEquals("Lanvelio: your Instagram time is up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usageIsCreditedPerDayAndRemindedAtEveryTenMinutes() throws Exception {
        String reddit = "com.reddit.frontpage";
        AppBlockerService.startSession(prefs, reddit, "Reddit", System.currentTimeMillis() + 3600000L);
        // Switching to this app's own package ends the Reddit span, so about 50 ms is credited to
        // today.
        open(reddit);
        Thread.sleep(50);
        open(svc.getPackageName());
        long used = AppBlockerService.usageTodayMs(prefs, reddit);
        assertTrue(used >= 50 && used < 5000);

        // Usage is stored per day under usage_ plus the day key, as a map from package to
        // milliseconds; starting 20 ms short of 10 minutes, another 50 ms of use crosses the mark.
        prefs.edit().putString("usage_" + AppBlockerService.dayKey(), new JSONObject().put(reddit, 10 * 60000L - 20).toString()).commit();
        open(reddit);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // At the 10 minute mark a tick adds one overlay view naming the app and its minutes today;
        // that view is gone after another 15 s.
        ShadowWindowManagerImpl wm = Shadow.extract(svc.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        assertEquals(1, views.size());
        assertTrue(((TextView) views.get(0)).getText().toString().endsWith("Reddit - 10 min today"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0, wm.getViews().size());
    }

    @Test
    public void aLockCarriesOverARebootFromItsLastConfirmedRemainder() {
        // lockLeftMs reacts to a change in this setting, so it is set before the lock is taken.
        Settings.Global.putInt(svc.getContentResolver(), "boot_count", 3);
        lock(10 * 60000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        long confirmed = prefs.getLong("lock_left", 0L);
        // After 60 s of ticks the confirmed remainder is about 9 minutes; 10 more seconds then
        // pass after it was stored.
        assertEquals(9 * 60000L, confirmed, 15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // A new boot count makes lockLeftMs return exactly the last confirmed remainder, dropping
        // the time since it was stored. It then counts down from there, so 30 s later it is 30 000
        // ms less.
        Settings.Global.putInt(svc.getContentResolver(), "boot_count", 4);
        assertEquals(confirmed, AppBlockerService.lockLeftMs(svc, prefs));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(confirmed - 30000L, AppBlockerService.lockLeftMs(svc, prefs), 1000);

        // A 10 s lock replaces the longer remainder, and 15 s later both the live value and the
        // stored one are 0.
        lock(10000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(0L, AppBlockerService.lockLeftMs(svc, prefs));
        assertEquals(0L, prefs.getLong("lock_left", -1L));
    }
}

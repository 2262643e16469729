package com.lanvelio.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Lanvelio Shield (v2).
 *
 * Accessibility guard. When a blocked app comes to the foreground:
 *  - Hard Lock active: bounce home (WhatsApp too unless allowed) and guard the settings screens.
 *  - otherwise: open the friction gate (FrictionActivity) unless an earned session is running.
 *
 * Also tracks foreground time of blocked apps and shows usage reminders.
 */
public class AppBlockerService extends AccessibilityService {

    public static final String PREFS = "LanvelioBlocker";
    public static final String KEY_VERDICTS = "verdicts";        // json array of verdict rows
    public static final String KEY_POINTS_CACHE = "points_cache";
    public static final String KEY_RECENT_OPENS = "recent_opens"; // json array of open timestamps
    public static final String KEY_PEND_EVENTS = "pend_events";   // json array of offline activity events
    public static final String KEY_WA_ALLOWED = "wa_allowed";     // bool - let WhatsApp through during a Hard Lock
    public static final String KEY_FRICTION_ON = "friction_on";   // bool - default on
    public static final String KEY_LOCK_END = "lock_end";         // long ms - Hard Lock end (0 = none)
    private static final String KEY_LOCK_END_RT = "lock_end_rt";  // long elapsedRealtime-ms snapshot
    /**
     * boot_count is read from Settings.Global, and -1 means it was unavailable.
     */
    private static final String KEY_LOCK_BOOT = "lock_boot";      // int boot_count the snapshot was taken under
    private static final String KEY_LOCK_LEFT = "lock_left";      // long ms - last confirmed remaining, refreshed by tick()
    /**
     * Every stored or returned lock time is clamped to this.
     */
    private static final long   MAX_LOCK_MS = 91L * 60 * 1000; // upper bound on any lock (91 min)
    public static final String KEY_LAST_SESS = "last_sess";

    private static final String TAG = "LanvelioShield";

    public static volatile String lastBlocked = "";
    private static volatile boolean running;

    private static final String[] BLOCKED = {
        "com.instagram.android", "com.instagram.lite", "com.instagram.barcelona",
        "com.zhiliaoapp.musically", "com.ss.android.ugc.trill", "com.snapchat.android",
        "com.google.android.youtube",
        "com.google.android.apps.youtube.music", "com.google.android.apps.youtube.mango",
        "com.google.android.youtube.tv",
        "com.facebook.katana", "com.facebook.lite", "com.twitter.android", "com.reddit.frontpage"
    };
    private static final String[] WHATSAPP = {"com.whatsapp", "com.whatsapp.w4b"};
    private static final Map<String, String> NAMES = new HashMap<>();
    static {
        NAMES.put("com.instagram.android", "Instagram");   NAMES.put("com.instagram.lite", "Instagram");
        NAMES.put("com.instagram.barcelona", "Threads");
        NAMES.put("com.zhiliaoapp.musically", "TikTok");   NAMES.put("com.ss.android.ugc.trill", "TikTok");
        NAMES.put("com.snapchat.android", "Snapchat");
        NAMES.put("com.google.android.youtube", "YouTube");
        NAMES.put("com.google.android.apps.youtube.music", "YouTube Music");
        NAMES.put("com.google.android.apps.youtube.mango", "YouTube");
        NAMES.put("com.google.android.youtube.tv", "YouTube");
        NAMES.put("com.facebook.katana", "Facebook");      NAMES.put("com.facebook.lite", "Facebook");
        NAMES.put("com.twitter.android", "X");
        NAMES.put("com.reddit.frontpage", "Reddit");
        NAMES.put("com.whatsapp", "WhatsApp");             NAMES.put("com.whatsapp.w4b", "WhatsApp");
    }

    public static String labelFor(String pkg) {
        String n = NAMES.get(pkg); return n != null ? n : pkg;
    }

    /**
     * A value of 0 or a missing key means there is no session. Several packages can hold a session
     * at once.
     */
    private static final String KEY_SESS_PREFIX = "sess_"; // + pkg -> sessionEnd ms
    private static final String KEY_SESS_APP_PREFIX = "sessapp_"; // + pkg -> app name
    private long lastToast = 0L;   // hard-lock toast throttle
    private long lastSessToast = 0L; // session-remaining toast throttle
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    // usage stopwatch (time ACTUALLY in foreground - not unlock count)
    private String fgPkg = "";
    private long fgSince = 0L;
    private static final String KEY_REMIND_PREFIX = "remind_"; // + dayKey -> json {pkg: lastRemindedMin}
    private long lastGateLaunch = 0L;
    /**
     * Reposts itself every 15s until onUnbind or onDestroy removes it.
     */
    private final Runnable ticker = new Runnable() { public void run() { tick(); ui.postDelayed(this, 15000L); } };


    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        running = true;
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 50;
        // A null package list delivers events from every package, which is what lets the settings
        // screens be seen during a lock.
        info.packageNames = null;   // all - so we see Settings too (Hard Lock anti-escape)
        setServiceInfo(info);
        // periodic tick: usage credit, lock refresh, session expiry
        ui.removeCallbacks(ticker); ui.postDelayed(ticker, 15000L);
        Log.i(TAG, "Shield v2 connected");
        toast("Lanvelio Shield active");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        running = false;
        ui.removeCallbacks(ticker);
        Log.i(TAG, "Shield disconnected");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        running = false;
        ui.removeCallbacks(ticker);
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        int et = event.getEventType();
        // window switches only
        if (et != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && et != AccessibilityEvent.TYPE_WINDOWS_CHANGED) return;
        CharSequence pkgCs = event.getPackageName();
        if (pkgCs == null) return;
        String pkg = pkgCs.toString();
        // System UI and the keyboard do not end the current foreground interval and never trigger
        // blocking.
        if (pkg.equals("com.android.systemui") || pkg.startsWith("com.google.android.inputmethod")) return;
        // Runs before the self-check, so switching to this app still ends and credits the blocked
        // app's interval.
        trackForeground(pkg);   // foreground stopwatch
        if (pkg.equals(getPackageName())) return; // never bounce ourselves
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Hard Lock anti-escape first: if a lock is genuinely running, guard the settings that could kill it.
        long lockLeft = lockLeftMs(this, prefs);
        if (lockLeft > 0) {
            // Only TYPE_WINDOW_STATE_CHANGED starts a guard. A guarded package seen via
            // TYPE_WINDOWS_CHANGED falls through and hits the return below.
            if (isGuarded(pkg) && et == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) { guard(pkg); return; }
            // WhatsApp is not in BLOCKED; during a lock it is blocked unless wa_allowed is set.
            if (isBlocked(pkg) || (isWhatsapp(pkg) && !prefs.getBoolean(KEY_WA_ALLOWED, false))) {
                lastBlocked = pkg;
                Log.i(TAG, "HardLock blocking " + pkg);
                bounceHome();
                // Whole minutes are floored with a minimum of 1, so 90s left shows "1 min".
                if (now - lastToast > 2500) { lastToast = now; toast("Hard Lock active - blocked by Lanvelio (" + Math.max(1, lockLeft / 60000) + " min left)"); }
            }
            // Any lock, blocked app or not, returns here. Sessions and the gate are never
            // consulted while the lock is running.
            return; // friction gate / session logic stays OFF during any lock
        }
        if (!isBlocked(pkg)) return;
        if (!prefs.getBoolean(KEY_FRICTION_ON, true)) return;
        // Earned session: an active session for THIS app lets you through, counting down.
        long sessEnd = sessionEnd(prefs, pkg);
        if (now < sessEnd) {
            if (now - lastSessToast > 10000) {
                lastSessToast = now;
                // Rounds up, unlike the lock toast. For example, 61s left shows "2 min" and 1s
                // shows "1 min".
                long leftMin = Math.max(1, (sessEnd - now + 59999) / 60000);
                toast(labelFor(pkg) + " session - " + leftMin + " min left (Lanvelio)");
            }
            return;
        }
        // Gate every entry; re-entry is not keyed on `lastBlocked`.
        if (now - lastGateLaunch < 1500) return; // launch debounce (double-render)
        lastGateLaunch = now;
        // an expired session still on record: close it out
        if (sessionEnd(prefs, pkg) > 0L) endSession(prefs, pkg, true);
        lastBlocked = pkg;
        Log.i(TAG, "Friction gating " + pkg);
        // Launch the friction gate.
        try {
            Intent gate = new Intent(this, FrictionActivity.class);
            gate.putExtra(FrictionActivity.EXTRA_PKG, pkg);
            gate.putExtra(FrictionActivity.EXTRA_APP, labelFor(pkg));
            gate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(gate);
        } catch (Exception e) { Log.w(TAG, "gate launch failed", e); }
    }

    // ── settings-escape guard ────────────────────────────────────────
    private String guardPkg = "";
    /**
     * Bounces home only if the active window still belongs to the guarded package and shows the
     * text "Lanvelio" somewhere. Clearing guardPkg makes any still-queued checks do nothing.
     */
    private final Runnable guardCheck = new Runnable() { public void run() {
        if (guardPkg.isEmpty()) return;
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null && root.getPackageName() != null && guardPkg.equals(root.getPackageName().toString())) {
                if (!root.findAccessibilityNodeInfosByText("Lanvelio").isEmpty()) {
                    guardPkg = "";
                    bounceHome(); // Lanvelio is on screen -> settings -> home, synchronously
                    toast("Hard Lock active - Lanvelio settings are locked until it ends");
                }
            }
        } catch (Exception ignored) {}
    }};
    private void guard(String pkg) {
        guardPkg = pkg;
        // Drops checks queued by an earlier guard call, so only the 0 / 400 / 1200 ms looks for
        // this package run.
        ui.removeCallbacks(guardCheck);
        guardCheck.run();                    // instant first look
        ui.postDelayed(guardCheck, 400);     // look again shortly...
        ui.postDelayed(guardCheck, 1200);    // ...and once more, then stop
    }

    private void trackForeground(String pkg) {
        // Repeat events from the app already in front leave the running interval alone.
        if (pkg.equals(fgPkg)) return;
        long now = System.currentTimeMillis();
        // previous foreground ran until now - credit it if it was a blocked app
        if (fgSince > 0 && isBlocked(fgPkg)) {
            long dt = now - fgSince;
            // Intervals of 6 h or more are dropped rather than credited.
            if (dt > 0 && dt < 6L * 60 * 60 * 1000) addUsage(getSharedPreferences(PREFS, MODE_PRIVATE), fgPkg, dt);
        }
        fgPkg = pkg; fgSince = now;
    }
    // Screen off/on resets the stopwatch. When the screen is off, pause credit.
    private void tick() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Keep the last confirmed lock remainder fresh (used to resume after a reboot).
        long left = lockLeftMs(this, p);
        // Keeps the remainder that a reboot resumes from current to within one 15s tick.
        if (left > 0) p.edit().putLong(KEY_LOCK_LEFT, left).apply();
        boolean on = true;
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) on = pm.isInteractive();
        } catch (Exception ignored) {}
        // While the screen is off, the clock restarts at each tick, so the dark gap is never
        // credited.
        if (!on) fgSince = now;       // screen off -> drop interval, never credit a gap
        if (on && fgSince > 0L && isBlocked(fgPkg)) {
            long dt = now - fgSince;
            if (dt > 0 && dt < 6L * 60 * 60 * 1000) addUsage(p, fgPkg, dt);
            // Restarting the interval after crediting keeps trackForeground from counting the same
            // span again.
            fgSince = now;
            // usage reminder - gentle check-in at 10, 20, 30... (once each, per app, per day)
            long minToday = usageTodayMs(p, fgPkg) / 60000;
            // Rounds down to a multiple of 10. For example, 27 min gives 20. If usage jumps from 9
            // to 21 min between ticks, only the 20 reminder fires.
            long level = (minToday / 10) * 10;
            if (level >= 10) {
                String key = KEY_REMIND_PREFIX + dayKey();
                org.json.JSONObject seen = jsonPref(p, key);
                long last = seen.optLong(fgPkg, 0);
                // The per-day map stores the highest level reminded per app, so each level shows
                // at most once per app per day.
                if (last < level) {
                    try { seen.put(fgPkg, level); } catch (Exception ignored) {}
                    p.edit().putString(key, seen.toString()).apply();
                    showReminder(labelFor(fgPkg) + " - " + level + " min today");
                }
            }
        }
        // session expiry: when an app's timer runs out, end the session (and leave the app if it is in front).
        Map<String, ?> all = p.getAll();
        for (String k : all.keySet()) {
            if (!k.startsWith(KEY_SESS_PREFIX)) continue;
            Object v = all.get(k);
            // Skips values that are not Long, are not positive, or have not yet run out.
            if (!(v instanceof Long) || (Long) v <= 0L || now < (Long) v) continue;
            String pk = k.substring(KEY_SESS_PREFIX.length());
            String nm = labelFor(pk);
            endSession(p, pk, true);
            Log.i(TAG, "session over for " + pk);
            // Only the app in front is sent home. Other expired sessions are just closed.
            if (pk.equals(fgPkg)) { bounceHome(); toast("Lanvelio: your " + nm + " time is up"); }
        }
    }

    // Home via global action; falls back to a HOME intent.
    private void bounceHome() {
        // The HOME intent is used only when the global action reports failure.
        if (!performGlobalAction(GLOBAL_ACTION_HOME)) {
            try {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
            } catch (Exception e) { Log.w(TAG, "home intent failed", e); }
        }
    }

    private void toast(final String msg) {
        // Posted to the main looper because callers include handler runnables and the event
        // callback.
        ui.post(new Runnable() { public void run() {
            Toast.makeText(AppBlockerService.this, msg, Toast.LENGTH_SHORT).show();
        }});
    }

    /* ---- earned sessions ---- */
    // several apps can hold an earned session at once
    public static long sessionEnd(SharedPreferences p, String pkg) { return p.getLong(KEY_SESS_PREFIX + pkg, 0L); }
    public static void startSession(SharedPreferences p, String pkg, String app, long untilMs) {
        p.edit().putLong(KEY_SESS_PREFIX + pkg, untilMs).putString(KEY_SESS_APP_PREFIX + pkg, app).commit();
    }
    private static void endSession(SharedPreferences p, String pkg, boolean keepForVerdict) {
        // app name captured BEFORE the removal
        String app = p.getString(KEY_SESS_APP_PREFIX + pkg, labelFor(pkg));
        SharedPreferences.Editor ed = p.edit().remove(KEY_SESS_PREFIX + pkg).remove(KEY_SESS_APP_PREFIX + pkg);
        // record the ended session for the "was it worth it?" verdict
        if (keepForVerdict) {
            try {
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("app", app); o.put("pkg", pkg); o.put("ts", System.currentTimeMillis());
                ed.putString(KEY_LAST_SESS, o.toString());
            } catch (Exception ignored) {}
        }
        ed.commit();
    }
    // Verdict at expiry -> "was it worth it?" row, keeps the last 5.
    public static void recordVerdict(SharedPreferences p, boolean worth) {
        String lastSess = p.getString(KEY_LAST_SESS, "");
        // A length of 2 or less ("" or "{}") means there is no session, and the row is saved with
        // an empty app.
        String app = ""; try { if (lastSess.length() > 2) app = new org.json.JSONObject(lastSess).optString("app", ""); } catch (Exception ignored) {}
        org.json.JSONArray arr = jsonArrPref(p, KEY_VERDICTS);
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("app", app); o.put("worth", worth); o.put("ts", System.currentTimeMillis());
            arr.put(o);
        } catch (Exception ignored) {}
        while (arr.length() > 5) arr.remove(0);
        // Consume the last session in the SAME commit.
        p.edit().putString(KEY_VERDICTS, arr.toString()).remove(KEY_LAST_SESS).commit();
    }

    /**
     * Activity timeline: append one pending event.
     */
    public static void queueEvent(SharedPreferences p, String type, String app, int points, String why, long ts) {
        org.json.JSONArray arr = jsonArrPref(p, KEY_PEND_EVENTS);
        try {
            org.json.JSONObject e = new org.json.JSONObject();
            e.put("t", type); e.put("app", app); e.put("val", points);
            if (why != null && why.length() > 0) e.put("why", why);
            e.put("ts", ts);
            arr.put(e);
        } catch (Exception ignored) {}
        while (arr.length() > 100) arr.remove(0); // bounded
        p.edit().putString(KEY_PEND_EVENTS, arr.toString()).commit();
    }

    /* ---- toll in seconds by open count: 5, 15, 30, 50 (capped) ---- */
    public static int tollFor(int n) { final int[] t = {5, 15, 30, 50}; return t[Math.min(Math.max(n, 0), t.length - 1)]; }

    // Dwell seconds: base 8s, doubling per open in the last hour, capped at 32s.
    public static int dwellSecNow(SharedPreferences p) {
        long now = System.currentTimeMillis();
        org.json.JSONArray recent = jsonArrPref(p, KEY_RECENT_OPENS);
        int inLastHour = 0;
        for (int i = 0; i < recent.length(); i++) {
            long ts = recent.optLong(i, 0L);
            if (now - ts < 3600000L) { inLastHour++; }
        }
        // 8 << min(k, 2) gives 0 opens -> 8s, 1 -> 16s, 2 or more -> 32s.
        return 8 << Math.min(inLastHour, 2);
    }

    /* ---- reminder overlay (usage check-ins) - floating pill, no focus, auto-dismiss ---- */
    private void showReminder(final String text) {
        ui.post(new Runnable() { public void run() {
            try {
                final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (wm == null) { toast(text); return; }
                final TextView v = new TextView(AppBlockerService.this);
                v.setText("\uD83C\uDF31 " + text);
                v.setTextColor(0xFF04120F); v.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
                v.setTypeface(v.getTypeface(), Typeface.BOLD);
                int px = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                int py = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
                v.setPadding(px, py, px, py);
                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0xFF2FE38F, 0xFF37B6FF});
                bg.setCornerRadius(999f);
                v.setBackground(bg);
                final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                lp.y = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
                wm.addView(v, lp);
                // Removal after 4.5s is best-effort, and a view that is already gone is ignored.
                ui.postDelayed(new Runnable() { public void run() { try { wm.removeView(v); } catch (Exception ignored) {} } }, 4500L);
            } catch (Exception e) { Log.w(TAG, "reminder overlay failed, falling back to toast", e); toast(text); }
        }});
    }

    public static boolean isRunning() { return running; }

    @Override public void onInterrupt() {}

    // Lock time is anchored on elapsedRealtime within one boot. After a reboot it resumes from the
    // last confirmed remainder and re-anchors; the wall clock is only a last resort.
    private static int boot(Context c) { return android.provider.Settings.Global.getInt(c.getContentResolver(), "boot_count", -1); }
    /**
     * Clamps ms to 0..MAX_LOCK_MS. For example, a 2 h request becomes 5,460,000 ms (91 min). A
     * result of 0 writes lock_end = 0, which makes lockLeftMs return 0 at once.
     */
    public static void setLockLeft(Context c, SharedPreferences p, long ms) {
        long safe = Math.max(0, Math.min(ms, MAX_LOCK_MS));
        p.edit().putLong(KEY_LOCK_END, safe > 0 ? System.currentTimeMillis() + safe : 0L)
         .putLong(KEY_LOCK_END_RT, android.os.SystemClock.elapsedRealtime() + safe)
         .putInt(KEY_LOCK_BOOT, boot(c))
         .putLong(KEY_LOCK_LEFT, safe).commit();
    }
    /**
     * Returns the lock time left in ms, clamped to 0..MAX_LOCK_MS. There are three sources. Within
     * the same boot it uses the elapsedRealtime anchor. After a reboot it uses the stored
     * remainder and re-anchors. When boot_count can't be read it falls back to the wall clock.
     */
    public static long lockLeftMs(Context c, SharedPreferences p) {
        long wallEnd = p.getLong(KEY_LOCK_END, 0L);
        if (wallEnd <= 0) return 0L;
        long left;
        int bc = boot(c);
        long anchor = p.getLong(KEY_LOCK_END_RT, 0L);
        // The stored boot defaults to -2 and bc must be >= 0, so a missing snapshot or an
        // unreadable boot_count never counts as the same boot.
        if (bc >= 0 && anchor > 0 && p.getInt(KEY_LOCK_BOOT, -2) == bc) {
            left = anchor - android.os.SystemClock.elapsedRealtime(); // same boot, elapsedRealtime monotonic
            // Once the lock has run out, the remainder is zeroed so a later reboot cannot bring
            // the lock back.
            if (left <= 0 && p.getLong(KEY_LOCK_LEFT, 0L) > 0) p.edit().putLong(KEY_LOCK_LEFT, 0L).commit(); // expired: clear the remainder
        } else if (bc >= 0 && p.getLong(KEY_LOCK_LEFT, 0L) > 0) {
            // rebooted: resume from the last CONFIRMED remainder (ticker refreshes it while running)
            left = p.getLong(KEY_LOCK_LEFT, 0L);
            // setLockLeft stores the current boot_count, so the next call takes the same-boot
            // branch. The remainder can be up to one tick (15s) old, so a resumed lock may run
            // that much longer.
            setLockLeft(c, p, left); // re-anchor on the new boot
        } else {
            // Only reached when boot_count is unavailable. Moving the system clock moves this
            // result.
            left = wallEnd - System.currentTimeMillis(); // last resort only
        }
        return Math.max(0, Math.min(left, MAX_LOCK_MS));
    }

    /* ---- Settings anti-escape: keep the lock real while Settings is reachable ---- */
    private static final String[] GUARDED = {"com.android.settings", "com.android.settings.intelligence", "com.android.packageinstaller", "com.google.android.packageinstaller", "com.miui.packageinstaller", "com.miui.securitycenter", "com.samsung.android.sm", "com.samsung.android.lool", "android"};
    private static boolean isGuarded(String pkg) { for (String g : GUARDED) if (g.equals(pkg)) return true; return false; }

    /* ---- usage stopwatch + escalation ledgers ---- */
    private static boolean isBlocked(String pkg) { for (String b : BLOCKED) if (b.equals(pkg)) return true; return false; }
    private static boolean isWhatsapp(String pkg) { for (String w : WHATSAPP) if (w.equals(pkg)) return true; return false; }
    // local-date key, yyyyMMdd
    public static String dayKey() { Calendar c = Calendar.getInstance(); return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)); }
    private static org.json.JSONObject jsonPref(SharedPreferences p, String key) { try { return new org.json.JSONObject(p.getString(key, "{}")); } catch (Exception e) { return new org.json.JSONObject(); } }
    private static org.json.JSONArray jsonArrPref(SharedPreferences p, String key) { try { return new org.json.JSONArray(p.getString(key, "[]")); } catch (Exception e) { return new org.json.JSONArray(); } }
    public static long usageTodayMs(SharedPreferences p, String pkg) { return jsonPref(p, "usage_" + dayKey()).optLong(pkg, 0L); }
    public static org.json.JSONObject usageToday(SharedPreferences p) { return jsonPref(p, "usage_" + dayKey()); }
    private static void addUsage(SharedPreferences p, String pkg, long deltaMs) {
        String key = "usage_" + dayKey(); org.json.JSONObject o = jsonPref(p, key);
        try { o.put(pkg, o.optLong(pkg, 0L) + deltaMs); } catch (Exception ignored) {}
        p.edit().putString(key, o.toString()).apply();
    }
    // open count today
    public static int opensToday(SharedPreferences p, String pkg) { return jsonPref(p, "opens_" + dayKey()).optInt(pkg, 0); }
    public static org.json.JSONObject opensTodayAll(SharedPreferences p) { return jsonPref(p, "opens_" + dayKey()); }
    // Count an entry on the gate (pressure escalation: opens this hour widen the dwell).
    public static void recordOpen(SharedPreferences p, String pkg, long now) {
        String key = "opens_" + dayKey(); org.json.JSONObject o = jsonPref(p, key);
        try { o.put(pkg, o.optInt(pkg, 0) + 1); } catch (Exception ignored) {}
        org.json.JSONArray recent = jsonArrPref(p, KEY_RECENT_OPENS), kept = new org.json.JSONArray();
        // Entries an hour old or older are pruned before now is added, so the list only holds the
        // last hour of opens across all apps.
        for (int i = 0; i < recent.length(); i++) { long ts = recent.optLong(i, 0L); if (now - ts < 3600000L) kept.put(ts); }
        kept.put(now);
        // The per-day, per-app count and the shared recent list are written in one synchronous
        // commit.
        p.edit().putString(key, o.toString()).putString(KEY_RECENT_OPENS, kept.toString()).commit();
    }
}

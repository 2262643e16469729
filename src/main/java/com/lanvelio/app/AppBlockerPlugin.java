/*
 * Exposes AppBlockerService's lock, friction and status state to the JavaScript layer as Capacitor
 * plugin methods, all sharing one private SharedPreferences file named by AppBlockerService.PREFS.
 * Lock calls go through the service's static lockLeftMs and setLockLeft helpers, which work in
 * remaining milliseconds, so an epoch end time is computed only when a reply is built. Other
 * methods write flags and caches with commit, return snapshots, or read a stored value and then
 * clear it, as with the event log and the ID token. Long values are returned as decimal strings.
 */
package com.lanvelio.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge to the native blocker (AppBlockerService).
 */
@CapacitorPlugin(name = "AppBlocker")
public class AppBlockerPlugin extends Plugin {

    /**
     * Every method reads and writes this one file, so the keys used here are the same ones
     * AppBlockerService reads.
     */
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(AppBlockerService.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 for a missing key or an unparsable string, and callers treat 0 as absent. For
     * example, "1700000000000 " is trimmed and parsed, "12.5" throws and gives 0, and a Number
     * 12.5 is truncated to 12.
     */
    private long getLongArg(PluginCall call, String key) {
        Object v = call.getData().opt(key);
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @PluginMethod
    public void setLock(PluginCall call) {
        long until = getLongArg(call, "until");
        // A positive until that is already in the past passes this check; the max below then keeps
        // whatever lock time remains.
        if (until <= 0) { call.reject("until (epoch ms, as a string) required"); return; }
        boolean whatsappAllowed = Boolean.TRUE.equals(call.getBoolean("whatsappAllowed", false));
        SharedPreferences p = prefs();
        // Store the time left rather than a wall-clock end. Re-pinning a live lock
        // must never shrink it, so take the max.
        long left = Math.max(until - System.currentTimeMillis(), AppBlockerService.lockLeftMs(getContext(), p));
        // Example: until is now plus 60000 and 120000 ms remain, so left is 120000 and the live
        // lock keeps its longer time.
        AppBlockerService.setLockLeft(getContext(), p, left);
        p.edit().putBoolean(AppBlockerService.KEY_WA_ALLOWED, whatsappAllowed).commit();
        // Reads the stored value back so the reply reports what lockLeftMs now returns rather than
        // the requested value.
        long actual = AppBlockerService.lockLeftMs(getContext(), p);
        JSObject ret = new JSObject();
        // The returned until is rebuilt from the current clock, so it can differ by a few
        // milliseconds from the one passed in.
        ret.put("until", String.valueOf(System.currentTimeMillis() + actual));
        ret.put("msLeft", String.valueOf(actual));
        call.resolve(ret);
    }

    @PluginMethod
    public void clearLock(PluginCall call) {
        // Only releases once the lock has (nearly) expired.
        SharedPreferences p = prefs();
        // A 5000 ms grace period applies: with 4000 ms left the lock is cleared, and with 6000 ms
        // left the call is rejected and nothing changes.
        if (AppBlockerService.lockLeftMs(getContext(), p) > 5000) {
            call.reject("lock still running");
            return;
        }
        AppBlockerService.setLockLeft(getContext(), p, 0L);
        // Clearing also turns the WhatsApp allowance off, so the next lock has it off unless
        // setLock passes true.
        p.edit().putBoolean(AppBlockerService.KEY_WA_ALLOWED, false).commit();
        call.resolve();
    }

    @PluginMethod
    public void setWhatsappAllowed(PluginCall call) {
        // A missing "allowed" counts as false.
        boolean allowed = Boolean.TRUE.equals(call.getBoolean("allowed", false));
        prefs().edit().putBoolean(AppBlockerService.KEY_WA_ALLOWED, allowed).commit();
        call.resolve();
    }

    @PluginMethod
    public void isEnabled(PluginCall call) {
        boolean enabled = false;
        // The settings string can name the service by its full class name or by the short form
        // with a leading dot, so both are matched.
        String expectedA = getContext().getPackageName() + "/"
            + AppBlockerService.class.getName();
        String expectedB = getContext().getPackageName() + "/.AppBlockerService";
        String enabledServices = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(enabledServices)) {
            // The setting holds a colon-separated list of component names, so each entry is
            // trimmed and compared without regard to case.
            for (String part : enabledServices.split(":")) {
                String s = part.trim();
                if (s.equalsIgnoreCase(expectedA) || s.equalsIgnoreCase(expectedB)) {
                    enabled = true;
                    break;
                }
            }
        }
        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        call.resolve(ret);
    }

    /**
     * Live status snapshot.
     * - enabled: whether the accessibility service is switched on in system settings.
     * - serviceRunning: whether a service instance is currently running.
     * - lockEnd / secondsLeft / locked: derived from the remaining lock time.
     * - lastBlocked: the last thing the service blocked.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        // Repeats the isEnabled check, so any change to the matching must be made in both places.
        boolean enabled = false;
        String expectedA = getContext().getPackageName() + "/"
            + AppBlockerService.class.getName();
        String expectedB = getContext().getPackageName() + "/.AppBlockerService";
        String enabledServices = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!TextUtils.isEmpty(enabledServices)) {
            for (String part : enabledServices.split(":")) {
                String s = part.trim();
                if (s.equalsIgnoreCase(expectedA) || s.equalsIgnoreCase(expectedB)) {
                    enabled = true;
                    break;
                }
            }
        }
        SharedPreferences p = prefs();
        long leftMs = AppBlockerService.lockLeftMs(getContext(), p);
        JSObject ret = new JSObject();
        ret.put("enabled", enabled);
        ret.put("serviceRunning", AppBlockerService.isRunning());
        // lockEnd is "0" when there is no lock. secondsLeft truncates, so 999 ms left gives "0"
        // while locked is still true.
        ret.put("lockEnd", String.valueOf(leftMs > 0 ? System.currentTimeMillis() + leftMs : 0));
        ret.put("locked", leftMs > 0);
        ret.put("secondsLeft", String.valueOf(leftMs / 1000));
        ret.put("whatsappAllowed", p.getBoolean(AppBlockerService.KEY_WA_ALLOWED, false));
        // Read directly from a static field on the service.
        ret.put("lastBlocked", AppBlockerService.lastBlocked);
        call.resolve(ret);
    }

    // ── Friction ─────────────────────────────────────────────────────────────

    /** Master ON/OFF for friction. Default ON. */
    @PluginMethod
    public void setFrictionEnabled(PluginCall call) {
        // Defaults to true, so a call without "on" switches friction on.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        prefs().edit().putBoolean(AppBlockerService.KEY_FRICTION_ON, on).commit();
        JSObject ret = new JSObject();
        ret.put("on", on);
        call.resolve(ret);
    }

    /** Caches the points balance pushed from JS; negative values are stored as 0. */
    @PluginMethod
    public void syncPoints(PluginCall call) {
        long pts = getLongArg(call, "points");
        // Negative input is clamped to 0. Unparsable input also arrives here as 0 through
        // getLongArg.
        if (pts < 0) pts = 0;
        prefs().edit().putLong(AppBlockerService.KEY_POINTS_CACHE, pts).commit();
        call.resolve();
    }

    /**
     * Returns the pending event log (a JSON array string) and clears it.
     */
    @PluginMethod
    public void drainEvents(PluginCall call) {
        SharedPreferences p = prefs();
        // Defaults to "[]" when nothing is stored. After the reset below, a second call returns an
        // empty array.
        String ev = p.getString(AppBlockerService.KEY_PEND_EVENTS, "[]");
        p.edit().putString(AppBlockerService.KEY_PEND_EVENTS, "[]").commit();
        JSObject ret = new JSObject();
        ret.put("events", ev);
        call.resolve(ret);
    }

    /**
     * UI read: today's usage/opens/verdicts, the current dwell time and the cached points.
     */
    @PluginMethod
    public void getFrictionState(PluginCall call) {
        SharedPreferences p = prefs();
        JSObject ret = new JSObject();
        ret.put("frictionOn", p.getBoolean(AppBlockerService.KEY_FRICTION_ON, true));
        ret.put("usageToday", AppBlockerService.usageToday(p).toString());
        ret.put("opensToday", AppBlockerService.opensTodayAll(p).toString());
        ret.put("verdicts", p.getString(AppBlockerService.KEY_VERDICTS, "[]"));
        ret.put("dwellSec", AppBlockerService.dwellSecNow(p));
        // The default -1 tells "never synced" apart from a real balance of 0, because syncPoints
        // never stores a negative value.
        ret.put("pointsCache", String.valueOf(p.getLong(AppBlockerService.KEY_POINTS_CACHE, -1)));
        call.resolve(ret);
    }

    /**
     * Opens a link with a plain ACTION_VIEW intent; rejects when no activity can handle it.
     */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        // Null and blank values are rejected. The URL is trimmed before parsing.
        if (url == null || url.trim().isEmpty()) { call.reject("url required"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Any exception, including the one thrown when no activity can handle the intent, is
            // reported with this same message.
            call.reject("no browser available");
        }
    }

    /**
     * Reads and clears the stored ID token; a second call returns empty.
     */
    public static final String KEY_AUTH_IDT = "auth_idt";
    @PluginMethod
    public void consumeAuthToken(PluginCall call) {
        SharedPreferences p = prefs();
        String tok = p.getString(KEY_AUTH_IDT, "");
        if (tok == null) tok = "";
        // The key is removed only when a token exists, so a second call returns an empty string.
        if (tok.length() > 0) p.edit().remove(KEY_AUTH_IDT).commit();
        JSObject ret = new JSObject();
        ret.put("idToken", tok);
        call.resolve(ret);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // Resolves as soon as the settings screen is launched, not when the user enables the
        // service; use isEnabled to check the result.
        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}

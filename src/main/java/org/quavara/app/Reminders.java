/*
 * Validates a JSON list of timed reminders, stores the items that are still in the future in the
 * "reminders" preferences, and keeps one alarm armed for the earliest stored item, delivered to
 * ReminderReceiver. schedule replaces the stored list. takeDue is given the fired time, removes
 * the item due at that time and re-arms for the rest. restore re-runs schedule on the stored list,
 * and cancel drops both the alarms and the list. The public mutators are synchronized on the
 * class, so their read, filter, store and arm sequences never interleave.
 */
package org.quavara.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prayer reminders scheduled natively: the stored schedule is a list of absolute time/title items and
 * the earliest future one is armed with AlarmManager.
 */
public final class Reminders {
    private static final int ID = 5000;
    /**
     * Below API 31, exact alarms need no grant; from API 31 on, AlarmManager reports whether the
     * app may currently set them.
     */
    public static boolean exactAllowed(Context c){return Build.VERSION.SDK_INT<31||((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();}
    /**
     * True only when the API 33+ runtime grant (if applicable) is held and the app-level
     * notification switch is on.
     */
    public static boolean notificationsAllowed(Context c){return (Build.VERSION.SDK_INT<33||c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)&&((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();}
    private static void clearAlarms(Context c) {
        AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        for (int index = 0; index < 100; index++) {
            // FLAG_NO_CREATE yields null instead of creating an intent, so only alarms that
            // already exist are touched. Intent matching ignores extras, so this finds alarms
            // armed with any scheduledTime, across request codes ID to ID+99.
            PendingIntent p = PendingIntent.getBroadcast(c, ID + index, new Intent(c, ReminderReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (p != null) { a.cancel(p); p.cancel(); }
        }
    }
    public static synchronized void cancel(Context c) { clearAlarms(c); c.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().remove("schedule").apply(); }
    private static void arm(Context c, JSONArray future) throws Exception {
        if (future.length() == 0) return;
        AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Index 0 is the earliest item, because schedule rejects decreasing times and takeDue
        // keeps the stored order.
        JSONObject next = future.getJSONObject(0);
        // FLAG_UPDATE_CURRENT replaces the extra on the existing request-code-ID intent, so the
        // single alarm always carries the time of the item it is armed for.
        PendingIntent p = PendingIntent.getBroadcast(c, ID, new Intent(c, ReminderReceiver.class).putExtra("scheduledTime", next.getLong("time")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = next.getLong("time");
        try {
            // The fallback to an inexact alarm covers exact-alarm access being revoked between the
            // check and the call.
            if (exactAllowed(c)) a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p); else a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
        } catch (SecurityException ex) { a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p); }
    }
    public static synchronized void schedule(Context c, String json) throws Exception {
        JSONArray source = new JSONArray(json), future = new JSONArray();
        if (source.length() > 1900) throw new IllegalArgumentException("عدد التذكيرات أكبر من المسموح.");
        long now = System.currentTimeMillis(), previous = 0;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            long at = item.getLong("time");
            String title = item.getString("title"), text = item.optString("text", "");
            // Times must be non-decreasing and at most 371 days ahead, titles at most 120 chars
            // and text at most 200. For example, times [100, 90] throw. Past items pass but are
            // dropped below, and a throw leaves the stored list and alarms untouched.
            if (at < previous || at > now + 371L * 24 * 60 * 60 * 1000 || title.length() > 120 || text.length() > 200)
                throw new IllegalArgumentException("جدول تذكيرات الصلاة غير صالح.");
            previous = at;
            if (at > now) future.put(item);
        }
        clearAlarms(c);
        // An empty string, not "[]", marks "nothing left", which takeDue and restore both treat as
        // no schedule.
        c.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit().putString("schedule", future.length() > 0 ? future.toString() : "").apply();
        arm(c, future);
    }
    /**
     * Past items are dropped. One is returned only if its time equals requested and it is at most
     * 10 minutes late; if several match, the last wins. Example: time T, now T+700,000 ms exceeds
     * 600,000, so null is returned and the item is discarded anyway.
     */
    public static synchronized JSONObject takeDue(Context c, long requested) throws Exception {
        SharedPreferences p = c.getSharedPreferences("reminders", Context.MODE_PRIVATE);
        String raw = p.getString("schedule", "");
        JSONArray source = new JSONArray(raw.isEmpty() ? "[]" : raw), future = new JSONArray();
        long now = System.currentTimeMillis();
        JSONObject due = null;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            if (item.getLong("time") > now) future.put(item);
            else if (item.getLong("time") == requested && now - item.getLong("time") <= 10 * 60 * 1000) due = item;
        }
        p.edit().putString("schedule", future.length() > 0 ? future.toString() : "").apply();
        arm(c, future);
        return due;
    }
    public static synchronized void restore(Context c) {
        // Going through schedule revalidates the stored list and prunes items that have since
        // passed. Any exception is swallowed, leaving the prior state.
        try { String raw = c.getSharedPreferences("reminders", Context.MODE_PRIVATE).getString("schedule", ""); if (!raw.isEmpty()) schedule(c, raw); } catch (Exception ignored) {}
    }
}

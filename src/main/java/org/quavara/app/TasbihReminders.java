/*
 * Keeps per-dhikr recurring reminders as a JSON array under "items" in preferences named CHANNEL,
 * and drives all of them with one shared inexact alarm aimed at TasbihReceiver. sync replaces the
 * list from a validated snapshot and keeps the existing nextAt for items whose active schedule is
 * unchanged. restore arms the alarm for the earliest nextAt among active items. receive, run when
 * the alarm fires, advances every due item from the current time, posts notifications if
 * permitted, saves, and always re-arms. Notifications are tagged "tasbih:"+id with a shared
 * numeric ID, so each item has at most one visible notification.
 */
package org.quavara.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android-native recurring dhikr reminders. */
public final class TasbihReminders {
    /**
     * Used both as the notification channel ID and as the preferences file name.
     */
    static final String CHANNEL = "tasbih-reminders";
    static final int NOTIFICATION_ID = 8202, ALARM_ID = 8201;

    /**
     * Defaults to an empty list; stored text that is not a JSON array throws.
     */
    static JSONArray state(Context c) throws Exception {
        return new JSONArray(c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE).getString("items", "[]"));
    }

    static void save(Context c, JSONArray items) {
        c.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE).edit().putString("items", items.toString()).apply();
    }

    /**
     * Same request code and component on every call, so cancel and set in restore always address
     * the same single alarm.
     */
    static PendingIntent alarm(Context c) {
        return PendingIntent.getBroadcast(c, ALARM_ID, new Intent(c, TasbihReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Missing fields default to false and 0, so an item without a target counts as inactive.
     */
    static boolean active(JSONObject item) {
        return TasbihClock.active(item.optBoolean("reminderEnabled"), item.optInt("count"), item.optInt("target"));
    }

    /**
     * The per-id tag lets one item's notification be dismissed without touching others that share
     * NOTIFICATION_ID.
     */
    static void cancelNotification(Context c, String id) {
        ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("tasbih:" + id, NOTIFICATION_ID);
    }

    static boolean notificationsAllowed(Context c) {
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is null until deliver first creates it; that case counts as allowed.
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /** Replaces the stored reminder list with a validated snapshot; unchanged active schedules keep their next time. */
    public static void sync(Context c, String raw) throws Exception {
        // Expects {"items":[...]} with 1 to 55 entries.
        JSONArray input = new JSONObject(raw).getJSONArray("items");
        if (input.length() < 1 || input.length() > 55) throw new IllegalArgumentException("عدد الأذكار غير صالح");
        Map<String, JSONObject> old = new HashMap<>();
        JSONArray previous = state(c);
        for (int i = 0; i < previous.length(); i++) { JSONObject item = previous.getJSONObject(i); old.put(item.getString("id"), item); }
        JSONArray saved = new JSONArray();
        Set<String> seen = new HashSet<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < input.length(); i++) {
            JSONObject item = input.getJSONObject(i);
            String id = item.getString("id"), text = item.getString("text");
            long count = item.getLong("count");
            int target = item.getInt("target"), minutes = item.getInt("reminderMinutes");
            boolean enabled = item.getBoolean("reminderEnabled");
            // Rules: id of 1 to 100 letters, digits or hyphens, unique in this input (seen.add is
            // false on a repeat); text non-blank and at most 500 chars; count from 0 to
            // Integer.MAX_VALUE, so the int cast below is exact; target 1 to 10000; minutes 1 to
            // 1440. Any failure throws before save, leaving stored state and the alarm unchanged.
            if (!id.matches("[-a-zA-Z0-9]{1,100}") || !seen.add(id) || text.trim().isEmpty() || text.length() > 500
                    || count < 0 || count > Integer.MAX_VALUE || target < 1 || target > 10000 || minutes < 1 || minutes > 1440)
                throw new IllegalArgumentException("إعدادات تذكير الذكر غير صالحة");
            JSONObject existing = old.get(id);
            boolean activeNow = TasbihClock.active(enabled, (int) count, target);
            // Example: an existing active item with 30 minutes and nextAt N, resent still active
            // with 30, keeps N. Resent with 15, it gets now+900,000. An inactive item gets 0.
            long next = TasbihClock.next(now, minutes, activeNow,
                    existing != null && active(existing), existing == null ? 0 : existing.optInt("reminderMinutes"),
                    existing == null ? 0 : existing.optLong("nextAt"));
            JSONObject normalized = new JSONObject().put("id", id).put("text", text).put("count", count).put("target", target)
                    .put("reminderMinutes", minutes).put("reminderEnabled", enabled && activeNow).put("nextAt", next);
            saved.put(normalized);
        }
        save(c, saved);
        // Items absent from the new snapshot lose any visible notification.
        for (int i = 0; i < previous.length(); i++) {
            String id = previous.getJSONObject(i).getString("id");
            if (!seen.contains(id)) cancelNotification(c, id);
        }
        for (int i = 0; i < saved.length(); i++) {
            JSONObject item = saved.getJSONObject(i);
            if (!active(item)) cancelNotification(c, item.getString("id"));
        }
        // Re-arms for the new list after it has been saved.
        restore(c);
    }

    public static void restore(Context c) {
        try {
            AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first ensures no alarm stays armed when no active item remains.
            PendingIntent pending = alarm(c); alarms.cancel(pending);
            JSONArray items = state(c); long earliest = Long.MAX_VALUE;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (active(item) && item.optLong("nextAt") > 0) earliest = Math.min(earliest, item.getLong("nextAt"));
            }
            // The one-second floor makes an overdue nextAt, for example after a reboot, fire
            // shortly instead of at a past time.
            if (earliest != Long.MAX_VALUE) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(System.currentTimeMillis() + 1_000L, earliest), pending);
        } catch (Exception ignored) {}
    }

    static void deliver(Context c, JSONObject item) throws Exception {
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists keeps the user's chosen importance, so calling
        // this on every delivery is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "تذكير الأذكار", NotificationManager.IMPORTANCE_DEFAULT));
        String id = item.getString("id"), text = item.getString("text");
        // Positive here, because only active items with count < target reach deliver.
        int remaining = item.getInt("target") - item.getInt("count");
        // The URI data differs per id, so each item gets its own PendingIntent even though the
        // request code is shared.
        PendingIntent open = PendingIntent.getActivity(c, NOTIFICATION_ID,
                new Intent(c, MainActivity.class).setData(Uri.parse("quran-azeem://tasbih/" + id))
                        .putExtra("openTasbih", id).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = text + " — تبقى " + remaining + " من هدفك الشخصي.";
        Notification notification = new Notification.Builder(c, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("تذكير بالذكر")
                .setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message)).setContentIntent(open).setAutoCancel(true).build();
        manager.notify("tasbih:" + id, NOTIFICATION_ID, notification);
    }

    public static void receive(Context c) {
        try {
            JSONArray items = state(c); long now = System.currentTimeMillis();
            boolean allowed = notificationsAllowed(c);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (active(item) && item.optLong("nextAt") > 0 && item.getLong("nextAt") <= now) {
                    // The next time is advanced from now, not from the old nextAt, so missed
                    // intervals are not replayed. A 30-minute item due at 10:00 and handled at
                    // 10:07 next fires at 10:37. It advances even when notifications are blocked.
                    item.put("nextAt", TasbihClock.afterDelivery(now, item.getInt("reminderMinutes")));
                    if (allowed) try { deliver(c, item); } catch (Exception ignored) {}
                }
            }
            // The finally block re-arms even if reading or saving fails.
            save(c, items);
        } catch (Exception ignored) {} finally { restore(c); }
    }
}

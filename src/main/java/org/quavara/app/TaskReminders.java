/*
 * Keeps a JSON list of task reminders in shared preferences, sets one alarm per future reminder,
 * and posts a notification when an alarm arrives. sync validates and replaces the list, cancels
 * the old alarms, then calls schedule to set alarms from the new list. A "fired:<id>" preference
 * records the time each id was last delivered, so the same id and time are not notified twice.
 * sync, schedule and onReceive all lock on the class, so list updates and deliveries do not
 * interleave.
 */
package org.quavara.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules and delivers the task reminders stored in shared preferences. */
public final class TaskReminders extends BroadcastReceiver {
    private static final String CHANNEL = "task_reminders_v1", ACTION = "org.quavara.app.TASK_REMINDER";
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("task_reminders", Context.MODE_PRIVATE); }
    private static JSONArray list(Context c) { try { return new JSONArray(prefs(c).getString("items", "[]")); } catch (Exception e) { return new JSONArray(); } }
    /**
     * The data URI carries the id, so each id gets its own PendingIntent despite request code 0.
     * Extras are not part of intent matching, so cancel finds the alarm by id whatever time it was
     * set for, and FLAG_UPDATE_CURRENT replaces the stored "at".
     */
    private static PendingIntent alarmIntent(Context c, String id, long at) {
        return PendingIntent.getBroadcast(c, 0, new Intent(c, TaskReminders.class).setAction(ACTION)
            .setData(new Uri.Builder().scheme("silos-task").authority("reminder").appendPath(id).build())
            .putExtra("id", id).putExtra("at", at), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    public static void channel(Context c) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "تنبيهات المهام", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("تذكيرات المواعيد التي تحددها للمهام");
        ch.enableVibration(true);
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }
    /**
     * channel runs first so getNotificationChannel finds the channel. Returns false on API 33+
     * without POST_NOTIFICATIONS, when the app's notifications are off, or when the channel's
     * importance is none.
     */
    public static boolean notifications(Context c) {
        channel(c);
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        return nm.areNotificationsEnabled() && nm.getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    /**
     * Below API 31 exact alarms need no permission check.
     */
    public static boolean exact(Context c) { return Build.VERSION.SDK_INT < 31 || c.getSystemService(AlarmManager.class).canScheduleExactAlarms(); }
    public static String status(Context c) { try { return new JSONObject().put("notifications", notifications(c)).put("exact", exact(c)).toString(); } catch (Exception e) { return "{}"; } }
    /**
     * Nothing is written when the input fails a check ("invalid") or the commit fails
     * ("storage-error"), so the old list and alarms stay in place.
     */
    public static synchronized String sync(Context c, String value) {
        if (value == null || value.length() > 8388608) return "invalid";
        try {
            JSONArray next = new JSONArray(value);
            if (next.length() > 5000) return "invalid";
            HashSet<String> ids = new HashSet<>();
            for (int i = 0; i < next.length(); i++) {
                JSONObject item = next.getJSONObject(i);
                String id = item.getString("id");
                // Any id that does not match 1 to 80 word characters or hyphens, or that repeats,
                // rejects the whole list, as does a too-long title or body or an at outside
                // 1..253402300799999.
                if (!id.matches("[-\\w]{1,80}") || !ids.add(id) || item.getString("title").length() > 160 || item.getString("body").length() > 500 || item.getLong("at") <= 0 || item.getLong("at") > 253402300799999L) return "invalid";
            }
            JSONArray previous = list(c);
            SharedPreferences.Editor editor = prefs(c).edit().putString("items", next.toString());
            // Markers stay for ids that remain, so an unchanged id and time stays delivered, while
            // a new time no longer equals the marker and fires again.
            for (int i = 0; i < previous.length(); i++) { String id = previous.getJSONObject(i).getString("id"); if (!ids.contains(id)) editor.remove("fired:" + id); }
            if (!editor.commit()) return "storage-error";
            AlarmManager alarms = c.getSystemService(AlarmManager.class);
            NotificationManager notifications = c.getSystemService(NotificationManager.class);
            // Every old alarm is cancelled, kept ids included, and schedule sets them again from
            // the committed list. Only dropped ids lose their visible notification.
            for (int i = 0; i < previous.length(); i++) {
                JSONObject item = previous.getJSONObject(i);
                String id = item.getString("id");
                alarms.cancel(alarmIntent(c, id, item.getLong("at")));
                if (!ids.contains(id)) notifications.cancel(id, 0);
            }
            // With now false, reminders already due are skipped rather than delivered.
            return schedule(c, false) ? "ok" : "schedule-error";
        } catch (Exception e) { return "schedule-error"; }
    }
    /**
     * Returns false if any item failed, but the loop goes on to the remaining items.
     */
    public static synchronized boolean schedule(Context c, boolean now) {
        channel(c); boolean ok = true;
        JSONArray items = list(c);
        AlarmManager alarms = c.getSystemService(AlarmManager.class);
        for (int i = 0; i < items.length(); i++) try {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id"); long at = item.getLong("at");
            if (prefs(c).getLong("fired:" + id, -1) == at) continue;
            if (at <= System.currentTimeMillis()) { if (now) deliver(c, item); continue; }
            PendingIntent intent = alarmIntent(c, id, at);
            // If the exact-alarm permission is refused at set time, the reminder falls back to an
            // inexact alarm.
            if (exact(c)) { try { alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent); } catch (SecurityException e) { alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent); } }
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        } catch (Exception e) { ok = false; }
        return ok;
    }
    private static void deliver(Context c, JSONObject item) throws Exception {
        String id = item.getString("id"); long at = item.getLong("at");
        // Returning without a marker when notifications are blocked lets a later schedule(c, true)
        // deliver it.
        if (!notifications(c) || prefs(c).getLong("fired:" + id, -1) == at) return;
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class).setAction(Intent.ACTION_VIEW)
            .setData(new Uri.Builder().scheme("silos-task").authority("open").appendPath(id).build())
            .putExtra("openTask", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = item.optString("body", ""); if (body.isEmpty()) body = "حان موعد مهمتك. اضغط لفتح التفاصيل.";
        Notification.Builder builder = new Notification.Builder(c, CHANNEL).setSmallIcon(c.getResources().getIdentifier("ic_task_notification", "drawable", c.getPackageName()))
            .setContentTitle(item.getString("title")).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PRIVATE);
        // Tag id with number 0 is what sync cancels for dropped ids. The marker is written only
        // after notify.
        c.getSystemService(NotificationManager.class).notify(id, 0, builder.build());
        prefs(c).edit().putLong("fired:" + id, at).commit();
    }
    @Override public void onReceive(Context c, Intent intent) {
        synchronized (TaskReminders.class) {
            // Any other action reschedules all reminders and delivers overdue ones.
            if (ACTION.equals(intent.getAction())) {
                String id = intent.getStringExtra("id"); long at = intent.getLongExtra("at", -1);
                JSONArray items = list(c);
                for (int i = 0; i < items.length(); i++) try {
                    JSONObject item = items.getJSONObject(i);
                    // An alarm fires only if its id and time still match a stored item and that
                    // time has passed. An alarm left from an older time or list is ignored. A
                    // missing "at" extra reads as -1 and matches no valid item.
                    if (item.getString("id").equals(id) && item.getLong("at") == at && at <= System.currentTimeMillis()) { deliver(c, item); break; }
                } catch (Exception ignored) {}
            } else schedule(c, true);
        }
    }
}

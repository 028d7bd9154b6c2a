/*
 * Keeps calendar reminders as a JSON array in private shared preferences, shows due ones as
 * notifications, and arms one AlarmManager alarm for the nearest pending reminder. sync replaces
 * the stored list from a JSON payload, checks every entry, carries delivered flags forward,
 * cancels notifications for removed or changed entries, then calls restore. restore cancels and
 * re-arms that single alarm. receive runs when the alarm fires: it marks past entries delivered,
 * saves, posts the fresh ones and ends in restore. The public entry points are synchronized on the
 * class, so their read-modify-write steps on the stored list do not interleave.
 */
package org.quavara.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarReminders {
    static final String CHANNEL = "calendar-reminders";
    /**
     * ALARM_ID is the request code of the one alarm PendingIntent. NOTIFICATION_ID is shared by
     * every reminder notification, which are told apart by the tag "calendar:" + id.
     */
    static final int ALARM_ID = 8301, NOTIFICATION_ID = 8302;

    /**
     * A missing key yields an empty array, while stored text that is not valid JSON throws.
     */
    private static JSONArray state(Context context) throws Exception {
        return new JSONArray(context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE)
                .getString("items", "[]"));
    }

    /**
     * commit writes synchronously and reports failure. Throwing here stops sync before
     * notifications are cancelled or the alarm is re-armed.
     */
    private static void save(Context context, JSONArray data) {
        if (!context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE).edit()
                .putString("items", data.toString()).commit()) {
            throw new IllegalStateException("تعذر حفظ تنبيهات التقويم؛ تحقق من مساحة الهاتف.");
        }
    }

    /**
     * The same request code and target make this the same PendingIntent on every call, so
     * cancelling it in restore removes the alarm set earlier.
     */
    private static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, ALARM_ID,
                new Intent(context, CalendarReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * deliver calls this before every notification, since creating a channel that already exists
     * with the same id is allowed.
     */
    static void ensureChannel(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CHANNEL,
                    "تنبيهات التقويم الهجري", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * A channel that does not exist yet counts as allowed, because deliver creates it at default
     * importance. The result is false only when the app-wide check fails or the user set this
     * channel to none.
     */
    public static boolean notificationsAllowed(Context context) {
        if (!Reminders.notificationsAllowed(context)) return false;
        NotificationChannel channel = ((NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(CHANNEL);
        return channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The payload must be a JSON array of at most 100 objects. Any invalid entry throws before
     * save, so the stored list stays as it was.
     */
    public static synchronized void sync(Context context, String payload) throws Exception {
        JSONArray input = new JSONArray(payload);
        if (input.length() > 100) throw new IllegalArgumentException("يمكن حفظ مائة تنبيه تقويم كحد أقصى.");
        JSONArray previous = state(context), next = new JSONArray();
        Map<String, JSONObject> old = new HashMap<>();
        Set<String> ids = new HashSet<>();
        long now = System.currentTimeMillis();
        // Indexes the stored entries by id, so each incoming entry can find its earlier timestamp
        // and delivered flag.
        for (int i = 0; i < previous.length(); i++) {
            JSONObject item = previous.getJSONObject(i);
            old.put(item.getString("id"), item);
        }
        for (int i = 0; i < input.length(); i++) {
            JSONObject item = input.getJSONObject(i);
            String id = item.getString("id"), title = item.getString("title").trim();
            String date = item.getString("date"), time = item.getString("time");
            String zone = item.getString("zone");
            long at = item.getLong("at");
            boolean enabled = item.getBoolean("enabled");
            // ids.add returns false for an id already seen in this payload, so duplicates are
            // rejected. Ids are 1 to 100 letters, digits or hyphens.
            if (!id.matches("[-a-zA-Z0-9]{1,100}") || !ids.add(id)
                    || title.isEmpty() || title.length() > 120)
                throw new IllegalArgumentException("بيانات تنبيه التقويم غير صالحة.");
            // The caller's timestamp must match what the phone computes from the same date, time
            // and zone. Otherwise the reminder would fire at a moment the user did not see.
            long expected = CalendarReminderClock.at(date, time, zone);
            if (at != expected)
                throw new IllegalArgumentException("اختلف حساب المنطقة الزمنية على الهاتف؛ اختر وقت التنبيه مجددًا.");
            JSONObject previousItem = old.get(id);
            // A new id gets previousAt 0, so unless its time is exactly the epoch it is treated as
            // changed. It then counts as delivered only if it is already past.
            long previousAt = previousItem == null ? 0L : previousItem.getLong("at");
            boolean delivered = previousItem != null && previousItem.optBoolean("delivered");
            next.put(new JSONObject().put("id", id).put("title", title).put("date", date)
                    .put("time", time).put("zone", zone).put("at", at).put("enabled", enabled)
                    .put("delivered", CalendarReminderClock.deliveredAfterSync(
                        previousAt, delivered, at, now)));
        }
        save(context, next);
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification already shown is removed when its entry was dropped, disabled or moved to
        // another time. Unchanged entries keep theirs.
        for (int i = 0; i < previous.length(); i++) {
            JSONObject previousItem = previous.getJSONObject(i);
            String id = previousItem.getString("id");
            JSONObject still = null;
            for (int j = 0; j < next.length(); j++)
                if (id.equals(next.getJSONObject(j).getString("id"))) {
                    still = next.getJSONObject(j); break;
                }
            if (still == null || !still.getBoolean("enabled")
                    || still.getLong("at") != previousItem.getLong("at"))
                manager.cancel("calendar:" + id, NOTIFICATION_ID);
        }
        // Re-arms the alarm for the nearest pending entry of the new list.
        restore(context);
    }

    public static synchronized void restore(Context context) {
        try {
            AlarmManager alarms = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = alarm(context);
            // Cancelling first means no stale alarm survives when nothing is pending or
            // notifications are blocked.
            alarms.cancel(pending);
            // With notifications blocked no alarm is set, so entries stay pending until a later
            // restore finds them allowed.
            if (!notificationsAllowed(context)) return;
            JSONArray items = state(context);
            long nearest = Long.MAX_VALUE;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (CalendarReminderClock.pending(
                        item.getBoolean("enabled"), item.optBoolean("delivered")))
                    nearest = Math.min(nearest, item.getLong("at"));
            }
            if (nearest == Long.MAX_VALUE) return;
            // A nearest time that is already past is pushed to one second from now. For example, a
            // reminder due an hour ago fires in about a second, and receive then handles it.
            long trigger = Math.max(System.currentTimeMillis() + 1000L, nearest);
            try {
                // An exact alarm is used only when Reminders.exactAllowed agrees. Otherwise the
                // thrown SecurityException takes the same inexact path as a refusal from
                // setExactAndAllowWhileIdle.
                if (Reminders.exactAllowed(context))
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
                else throw new SecurityException();
            } catch (SecurityException denied) {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            }
        } catch (Exception failure) {
            // Failures are logged and not rethrown, because restore also runs from sync and from
            // receive's finally block.
            Log.w("CalendarReminders", "Cannot restore calendar alarms", failure);
        }
    }

    private static void deliver(Context context, JSONObject item) throws Exception {
        ensureChannel(context);
        String id = item.getString("id");
        // The data URI carries the id, so each reminder gets its own activity PendingIntent even
        // though the request code is shared.
        Intent open = new Intent(context, MainActivity.class)
                .setData(Uri.parse("quran-azeem://calendar/" + id))
                .putExtra("openCalendarDate", item.getString("date"))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent page = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = "تذكيرك لهذا اليوم · " + item.getString("date")
                + " · " + item.getString("time");
        Notification note = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(item.getString("title"))
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(page).setAutoCancel(true).build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify("calendar:" + id, NOTIFICATION_ID, note);
    }

    /**
     * Every step is wrapped so that a broadcast never ends in an exception, and the finally block
     * always re-arms for the next pending entry.
     */
    public static synchronized void receive(Context context) {
        try {
            JSONArray items = state(context);
            List<JSONObject> due = new ArrayList<>();
            long now = System.currentTimeMillis();
            boolean allowed = notificationsAllowed(context);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long at = item.getLong("at");
                // Skips entries that are disabled, already delivered or not yet due.
                if (!CalendarReminderClock.pending(
                        item.getBoolean("enabled"), item.optBoolean("delivered"))
                        || at > now) continue;
                // Entries are marked delivered even when they are not shown, because notifications
                // are off or they are over 24 hours late. That way a stale reminder never pops up
                // later.
                item.put("delivered", true);
                if (allowed && CalendarReminderClock.timely(at, now)) due.add(item);
            }
            // Saving before posting means a failure while posting never causes a repost. If save
            // throws, nothing is posted and the outer catch logs it.
            save(context, items);
            for (JSONObject item : due) {
                try { deliver(context, item); } catch (Exception failure) {
                    Log.w("CalendarReminders", "Cannot show calendar reminder", failure);
                }
            }
        } catch (Exception failure) {
            Log.w("CalendarReminders", "Cannot read calendar reminders", failure);
        } finally {
            restore(context);
        }
    }
}

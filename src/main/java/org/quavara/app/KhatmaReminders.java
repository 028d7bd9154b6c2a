/*
 * Keeps the reading-goal state as one JSON string in private preferences and schedules the
 * matching alarm. sync validates and stores state from the caller. restore then cancels the single
 * alarm and, while reminders are on and pages remain, sets the next one through KhatmaClock. The
 * receiver reads the same state and calls restore again after each alarm. today and total count
 * distinct page numbers from the "pages" array, where "readOn" maps a page number to the day it
 * was read.
 */
package org.quavara.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KhatmaReminders {
    static final int ID = 8101;

    static JSONObject state(Context context) throws Exception {
        return new JSONObject(context.getSharedPreferences("khatma", Context.MODE_PRIVATE).getString("state", "{}"));
    }

    /**
     * Gives the local calendar day as yyyy-MM-dd in the default time zone, compared as plain text
     * with readOn values.
     */
    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    /**
     * Counts each page once even if it is listed twice. Example: pages [3, 3, 4], with readOn of 3
     * set to today and 4 to an earlier day, gives 1.
     */
    static int today(JSONObject state, long now) throws Exception {
        JSONArray pages = state.optJSONArray("pages"); JSONObject dates = state.optJSONObject("readOn");
        Set<Integer> unique = new HashSet<>();
        if (pages != null && dates != null) for (int index = 0; index < pages.length(); index++) {
            int number = pages.getInt(index);
            if (day(now).equals(dates.optString(String.valueOf(number)))) unique.add(number);
        }
        return unique.size();
    }

    static int total(JSONObject state) throws Exception {
        Set<Integer> unique = new HashSet<>();
        JSONArray pages = state.optJSONArray("pages");
        if (pages != null) for (int index = 0; index < pages.length(); index++) unique.add(pages.getInt(index));
        return unique.size();
    }

    /**
     * The same request code and receiver intent yield the same PendingIntent, which is what lets
     * restore cancel the previously set alarm.
     */
    static PendingIntent alarm(Context context) {
        return PendingIntent.getBroadcast(context, ID, new Intent(context, KhatmaReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static long start(JSONObject state, long now) throws Exception {
        // Throws on a time without a colon or with non-numeric parts, and the receiver's catch
        // then skips the notification.
        String[] parts = state.optString("reminderTime", "20:00").split(":");
        Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, 0); calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static void sync(Context context, String json) throws Exception {
        JSONObject state = new JSONObject(json);
        int goal = state.optInt("dailyPages", 20); String time = state.optString("reminderTime", "20:00");
        // Rejects goals outside 1..604 and times not in 24-hour HH:MM form before anything is
        // stored.
        if (goal < 1 || goal > 604 || !time.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) throw new IllegalArgumentException("إعدادات تذكير الورد غير صالحة");
        context.getSharedPreferences("khatma", Context.MODE_PRIVATE).edit().putString("state", state.toString()).apply();
        restore(context);
        // Clears a reminder already on screen once it no longer applies.
        if (today(state, System.currentTimeMillis()) >= goal || total(state) >= 604 || !state.optBoolean("reminderEnabled")) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
    }

    public static void restore(Context context) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancels before any early return, so disabling reminders or finishing all pages
            // leaves no pending alarm.
            PendingIntent target = alarm(context); manager.cancel(target);
            JSONObject state = state(context);
            if (!state.optBoolean("reminderEnabled") || total(state) >= 604) return;
            long now = System.currentTimeMillis(); String[] parts = state.optString("reminderTime", "20:00").split(":");
            // Passes whether today's goal is met, so a met goal moves the alarm to tomorrow. Any
            // exception leaves the alarm cancelled.
            long when = KhatmaClock.next(now, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), today(state, now) >= state.optInt("dailyPages", 20));
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, target);
        } catch (Exception ignored) {}
    }
}

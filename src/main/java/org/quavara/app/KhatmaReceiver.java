/*
 * Handles the reading-goal alarm by reloading the saved goal state. It posts one reminder
 * notification only when today's reminder time has passed, reminders are on, not all 604 pages are
 * read and today's count is below the goal. It then rearms the next alarm.
 */
package org.quavara.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public class KhatmaReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        try {
            JSONObject state = KhatmaReminders.state(context);
            int goal = state.optInt("dailyPages", 20);
            long now = System.currentTimeMillis();
            int current = KhatmaReminders.today(state, now);
            // The time check covers an alarm that fires early. On API 33 and later, nothing is
            // posted without the POST_NOTIFICATIONS grant.
            boolean shouldNotify = now >= KhatmaReminders.start(state, now)
                    && state.optBoolean("reminderEnabled")
                    && KhatmaReminders.total(state) < 604 && current < goal
                    && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED);
            if (!shouldNotify) return;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating the channel on every alarm is harmless, because re-creating an existing
            // channel id does not duplicate it.
            manager.createNotificationChannel(new NotificationChannel("khatma-reminders", "تذكير ورد القرآن", NotificationManager.IMPORTANCE_DEFAULT));
            Intent open = new Intent(context, MainActivity.class).putExtra("openKhatma", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent target = PendingIntent.getActivity(context, KhatmaReminders.ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Uses KhatmaReminders.ID as the notification id, the same id sync cancels once the
            // goal is met. Example: a goal of 20 with 5 pages read today shows 15 pages left.
            manager.notify(KhatmaReminders.ID, new Notification.Builder(context, "khatma-reminders")
                    .setSmallIcon(R.drawable.ic_notification).setContentTitle("حان وقت ورد القرآن")
                    .setContentText("تبقى من ورد اليوم " + (goal - current) + " صفحة. أكمل وردك وسجّل قراءتك.")
                    .setContentIntent(target).setAutoCancel(true).build());
        } catch (Exception ignored) {} finally { KhatmaReminders.restore(context); }
    }
}

/*
 * Posts a prayer reminder when its alarm fires. It asks Reminders.takeDue for the entry due at the
 * intent's scheduledTime extra, which is 0 when absent, and shows that entry's title and text.
 */
package org.quavara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        JSONObject reminder;
        try { reminder = Reminders.takeDue(context, intent.getLongExtra("scheduledTime", 0)); }
        catch (Exception ignored) { Reminders.restore(context); return; }
        // Nothing is posted when no entry is returned or notifications are not allowed.
        if (reminder == null || !Reminders.notificationsAllowed(context)) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("prayer-reminders", "تذكيرات الصلاة", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, MainActivity.class).putExtra("openPrayer", true);
        PendingIntent pending = PendingIntent.getActivity(context, 500, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The fixed id 5000 means a new prayer reminder replaces any still on screen. Tapping it
        // opens MainActivity with openPrayer set.
        manager.notify(5000, new Notification.Builder(context, "prayer-reminders")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(reminder.optString("title"))
                .setContentText(reminder.optString("text"))
                .setAutoCancel(true)
                .setContentIntent(pending).build());
    }
}

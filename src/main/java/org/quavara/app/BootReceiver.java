/*
 * Handles the broadcast by calling TaskReminders.schedule with true, then the restore method of
 * the Reminders, CalendarReminders, KhatmaReminders and TasbihReminders classes in turn.
 */
package org.quavara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reschedules all reminders when the broadcast is received. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        TaskReminders.schedule(context, true); Reminders.restore(context);
        CalendarReminders.restore(context); KhatmaReminders.restore(context); TasbihReminders.restore(context);
    }
}

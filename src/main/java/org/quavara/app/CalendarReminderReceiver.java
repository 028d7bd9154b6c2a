/*
 * Receives the reminder alarm broadcast and passes all of the work to CalendarReminders.receive.
 */
package org.quavara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CalendarReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        CalendarReminders.receive(context);
    }
}

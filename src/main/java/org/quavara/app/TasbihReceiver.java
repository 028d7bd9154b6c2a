package org.quavara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Delivers due dhikr reminders and arms the next alarm. */
public class TasbihReceiver extends BroadcastReceiver {
    /**
     * The intent is ignored; receive() recomputes due items from stored state.
     */
    @Override
    public void onReceive(Context context, Intent ignored) { TasbihReminders.receive(context); }
}

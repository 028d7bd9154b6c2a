/*
 * Computes reminder times for the daily reading goal. start pins a timestamp to a given hour and
 * minute on the same local day, and next picks the following alarm from it.
 */
package org.quavara.app;

import java.util.Calendar;

public final class KhatmaClock {
    public static long start(long now, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Example with a 20:00 reminder: when not completed, 21:00 gives 21:30. At 23:00 the next step
     * lands on 00:30 the following day, so tomorrow's 20:00 is returned instead. When completed,
     * the result is always tomorrow's 20:00.
     */
    public static long next(long now, int hour, int minute, boolean completed) {
        long scheduled = start(now, hour, minute);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(scheduled);
        tomorrow.add(Calendar.DATE, 1);
        if (completed) return tomorrow.getTimeInMillis();
        if (scheduled > now) return scheduled;
        long interval = 90L * 60L * 1000L;
        // Rounds up to the next 90-minute step after now, counted from the scheduled time. A step
        // falling exactly at now moves one step further.
        long alignedFuture = scheduled + ((now - scheduled) / interval + 1) * interval;
        Calendar currentDate = Calendar.getInstance();
        Calendar scheduledDate = Calendar.getInstance();
        currentDate.setTimeInMillis(now); scheduledDate.setTimeInMillis(alignedFuture);
        return currentDate.get(Calendar.YEAR) != scheduledDate.get(Calendar.YEAR)
                || currentDate.get(Calendar.DAY_OF_YEAR) != scheduledDate.get(Calendar.DAY_OF_YEAR)
                ? tomorrow.getTimeInMillis() : alignedFuture;
    }
}

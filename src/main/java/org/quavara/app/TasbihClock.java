package org.quavara.app;

/** Device-independent clock for recurring azkar reminders. */
public final class TasbihClock {
    /**
     * Inactive once count reaches target, e.g. 33 of 33.
     */
    public static boolean active(boolean enabled, int count, int target) { return enabled && count < target; }
    /** Returns an absolute wall-clock time, or 0 when inactive. An unchanged active schedule keeps its previous time. */
    public static long next(long nowMs, int minutes, boolean active, boolean wasActive,
            int previousMinutes, long previousNext) {
        // Interval is 1..1440 minutes (up to one day); the check runs even for inactive items.
        if (minutes < 1 || minutes > 1440) throw new IllegalArgumentException("Invalid interval");
        if (!active) return 0;
        // Keeps the old time only if the item was already active with the same interval and a
        // stored time; otherwise restarts, e.g. now + 15 min = now + 900000 ms.
        return wasActive && minutes == previousMinutes && previousNext > 0 ? previousNext : nowMs + minutes * 60_000L;
    }
    /** The clock is advanced from the delivery time. */
    public static long afterDelivery(long deliveredMs, int minutes) {
        // wasActive false forces a fresh time, so the next reminder is one full interval after
        // delivery.
        return next(deliveredMs, minutes, true, false, 0, 0);
    }
}

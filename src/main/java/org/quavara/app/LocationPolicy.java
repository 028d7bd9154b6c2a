/*
 * Pure checks for location prompts and fixes. fresh works in nanoseconds and accepts a fix at most
 * 120 seconds old and not in the future.
 */
package org.quavara.app;

public final class LocationPolicy {
    private LocationPolicy() {}

    public static boolean shouldAsk(boolean fine, boolean coarse, boolean denied, boolean permitted) {
        return !denied && permitted && !(fine && coarse);
    }

    public static boolean fresh(long now, long fixTime) {
        long twoMinutes = 2L * 60L * 1_000_000_000L;
        return fixTime > 0 && now >= fixTime && now - fixTime <= twoMinutes;
    }
}

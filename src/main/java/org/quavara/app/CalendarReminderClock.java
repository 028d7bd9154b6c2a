/*
 * Turns a reminder's date, clock time and time-zone id into epoch milliseconds, and holds the
 * small rules that CalendarReminders applies to stored reminders. at() is used to check the
 * timestamp a caller sends. pending() and timely() decide what to do when the alarm fires, and
 * deliveredAfterSync() decides what happens to the delivered flag when a new list is merged.
 */
package org.quavara.app;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

public final class CalendarReminderClock {
    private CalendarReminderClock() {}

    /**
     * The patterns reject malformed strings before parsing, with a user-facing Arabic message. An
     * unknown zone id still makes ZoneId.of throw.
     */
    public static long at(String date, String time, String zone) {
        if (date == null || !date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                || time == null || !time.matches("([01][0-9]|2[0-3]):[0-5][0-9]")
                || zone == null || zone.isEmpty() || zone.length() > 80) {
            throw new IllegalArgumentException("تاريخ التنبيه أو ساعته غير صالح.");
        }
        LocalDate day = LocalDate.parse(date, DateTimeFormatter.ISO_LOCAL_DATE);
        if (day.getYear() < 1800 || day.getYear() > 2250) {
            throw new IllegalArgumentException("تاريخ التنبيه خارج النطاق.");
        }
        LocalDateTime local = day.atTime(LocalTime.parse(time));
        // In a spring-forward gap the list is empty and the time is rejected. In a fall-back
        // overlap it holds two offsets, and get(0) is the offset in force before the transition,
        // so the first occurrence of that wall-clock time is used.
        List<ZoneOffset> offsets = ZoneId.of(zone).getRules().getValidOffsets(local);
        if (offsets.isEmpty()) {
            throw new IllegalArgumentException("هذه الساعة غير موجودة بسبب تغيير التوقيت؛ اختر ساعة أخرى.");
        }
        return local.toInstant(offsets.get(0)).toEpochMilli();
    }

    public static boolean pending(boolean enabled, boolean delivered) {
        return enabled && !delivered;
    }

    /**
     * The window is 86,400,000 ms. With at = 1000, a now of 86,401,000 is still timely, one
     * millisecond later is not, and any now before at is not.
     */
    public static boolean timely(long at, long now) {
        return now >= at && now - at <= 24 * 60 * 60 * 1000L;
    }

    public static boolean deliveredAfterSync(long previousAt, boolean previousDelivered,
            long nextAt, long now) {
        // A new or edited timestamp must never inherit a previous entry's
        // delivered flag; it only counts as delivered if it is already past.
        return previousAt == nextAt ? previousDelivered : nextAt <= now;
    }
}

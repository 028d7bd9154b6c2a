/*
 * Runs each reminder kind from its bridge call to its armed alarm, then fires the alarm with the
 * shadow clock moved to its trigger time, checks the posted notification, and builds a new
 * MainActivity from the notification's content intent to read the open* data the page would get. A
 * fixed zone and start time make the dates and HH:mm values the same on every run. Further tests
 * check that bad input is refused with nothing armed, and that a boot broadcast re-arms every
 * stored schedule and shows a task that fell due.
 */
package org.quavara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Each reminder job from the page to its alarm, its notification and the section it opens. The app reads the shadow clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.quavara.app")
public class ReminderTest {
    static final long T0 = 1_798_200_000_000L; // 2026-12-25T12:00:00Z
    private MainActivity main;
    private MainActivity.Bridge bridge;
    private ShadowAlarmManager alarms;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    /**
     * The zone and clock are set before the app starts, so every date it formats uses Asia/Riyadh
     * and T0.
     */
    @Before public void start() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        SystemClock.setCurrentTimeMillis(T0);
        main = App.start();
        bridge = App.bridge(main);
        // Granted after start; askNotifications would otherwise only post a request that never
        // gets answered in the test.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarms = shadowOf(main.getSystemService(AlarmManager.class));
        manager = main.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    /**
     * The app reads this same shadow clock, so test times and app times agree.
     */
    static long now() { return ShadowSystem.currentTimeMillis(); }

    /**
     * Moves the shadow clock forward by the difference, so both now() and the app see the new
     * time.
     */
    static void advanceTo(long at) { ShadowSystemClock.advanceBy(Duration.ofMillis(at - now())); }

    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        return null;
    }

    /** Moves the clock to the receiver's alarm and fires it. */
    private void fire(Class<?> receiver) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(receiver);
        assertNotNull("no alarm for " + receiver.getSimpleName(), alarm);
        // The clock only moves forward. An alarm already due fires at the current time, which is
        // how the late Dhuhr case stays late.
        if (alarm.triggerAtTime > now()) advanceTo(alarm.triggerAtTime);
        alarms.fireAlarm(alarm);
        // Runs work that the receiver posted to the main looper before the notification is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page is told when the notification is tapped. */
    private JSONObject opened(Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // A fresh activity started with the tapped notification's intent reports what opened()
        // gives the page.
        return new JSONObject(App.bridge(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).opened());
    }

    static String clock(long at, String pattern) { return new SimpleDateFormat(pattern, Locale.US).format(new Date(at)); }

    /** A one-item calendar list for the local date and minute of when, its "at" as the phone computes it. */
    static String calendar(String id, String title, long when) {
        // Date and time come from the default zone, and "at" comes from CalendarReminderClock, so
        // the list matches what the phone itself computes.
        String date = clock(when, "yyyy-MM-dd"), time = clock(when, "HH:mm"), zone = TimeZone.getDefault().getID();
        return "[{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"date\":\"" + date + "\",\"time\":\"" + time + "\",\"zone\":\"" + zone
                + "\",\"at\":" + CalendarReminderClock.at(date, time, zone) + ",\"enabled\":true}]";
    }

    @Test public void prayerReminderFiresOnceAndCancels() throws Exception {
        // Fajr falls one minute after now and Dhuhr two hours after.
        long fajr = now() + 60_000, dhuhr = now() + 7_200_000;
        assertEquals("تم", bridge.scheduleReminders("[{\"time\":" + fajr + ",\"title\":\"الفجر\",\"text\":\"حان وقت صلاة الفجر\"},"
                + "{\"time\":" + dhuhr + ",\"title\":\"الظهر\"}]"));
        // Only the earliest entry is armed.
        assertEquals(fajr, alarm(ReminderReceiver.class).triggerAtTime);
        fire(ReminderReceiver.class);
        Notification shown = notifications.getNotification(5000);
        assertEquals("الفجر", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(opened(shown).getBoolean("openPrayer"));
        // Firing Fajr arms the next entry, Dhuhr.
        assertEquals(dhuhr, alarm(ReminderReceiver.class).triggerAtTime);

        // A reminder more than ten minutes late is dropped without a notification.
        manager.cancelAll();
        // Eleven minutes past Dhuhr is beyond the ten-minute limit.
        advanceTo(dhuhr + 11 * 60_000);
        fire(ReminderReceiver.class);
        assertEquals(0, notifications.size());

        // A schedule out of order is refused and the one in force stays.
        assertEquals("تم", bridge.scheduleReminders("[{\"time\":" + (now() + 60_000) + ",\"title\":\"العصر\"}]"));
        // Times that do not increase are refused, and the alarm set by the call just before stays
        // in force.
        assertEquals("خطأ: جدول تذكيرات الصلاة غير صالح.", bridge.scheduleReminders("[{\"time\":" + (now() + 90_000)
                + ",\"title\":\"أ\"},{\"time\":" + (now() + 30_000) + ",\"title\":\"ب\"}]"));
        assertEquals(now() + 60_000, alarm(ReminderReceiver.class).triggerAtTime);
        assertEquals("تم", bridge.cancelReminders());
        assertNull(alarm(ReminderReceiver.class));
    }

    @Test public void tasbihReminderRepeatsUntilTheTarget() throws Exception {
        String item = "{\"items\":[{\"id\":\"subhan-1\",\"text\":\"سبحان الله\",\"count\":3,\"target\":33,\"reminderMinutes\":15,\"reminderEnabled\":true}]}";
        long synced = now();
        assertEquals("تم", bridge.syncTasbih(item));
        // The first alarm is reminderMinutes after the sync: 15 × 60,000 ms.
        assertEquals(synced + 15 * 60_000, alarm(TasbihReceiver.class).triggerAtTime);
        fire(TasbihReceiver.class);
        Notification shown = notifications.getNotification("tasbih:subhan-1", 8202);
        // The remaining count is target minus count: 33 − 3 = 30.
        assertEquals("سبحان الله — تبقى 30 من هدفك الشخصي.", shown.extras.getString(Notification.EXTRA_TEXT));
        // After firing, the next alarm is another 15 minutes from the moment it fired.
        assertEquals(now() + 15 * 60_000, alarm(TasbihReceiver.class).triggerAtTime);
        assertEquals("subhan-1", opened(shown).getString("openTasbih"));

        // Reaching the target stops the reminder and clears its notification.
        assertEquals("تم", bridge.syncTasbih(item.replace("\"count\":3", "\"count\":33")));
        assertNull(alarm(TasbihReceiver.class));
        assertNull(notifications.getNotification("tasbih:subhan-1", 8202));
        // The only "15" in the item is reminderMinutes, so the replace makes it 0, which is
        // refused.
        assertEquals("خطأ: إعدادات تذكير الذكر غير صالحة", bridge.syncTasbih(item.replace("15", "0")));
        assertEquals("خطأ: عدد الأذكار غير صالح", bridge.syncTasbih("{\"items\":[]}"));
    }

    @Test public void khatmaReminderCountsTodaysPages() throws Exception {
        String today = clock(now(), "yyyy-MM-dd");
        // The reminder time is the current minute, so the alarm is due at once. Pages 1 and 2 were
        // read today, page 2 twice, and page 3 on an earlier date.
        assertEquals("تم", bridge.syncKhatma("{\"dailyPages\":20,\"reminderTime\":\"" + clock(now(), "HH:mm") + "\",\"reminderEnabled\":true,"
                + "\"pages\":[1,2,2,3],\"readOn\":{\"1\":\"" + today + "\",\"2\":\"" + today + "\",\"3\":\"2026-12-01\"}}"));
        fire(KhatmaReceiver.class);
        Notification shown = notifications.getNotification(8101);
        // Only distinct pages read today count: 20 − 2 = 18.
        assertEquals("تبقى من ورد اليوم 18 صفحة. أكمل وردك وسجّل قراءتك.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(opened(shown).getBoolean("openKhatma"));
        assertNotNull(alarm(KhatmaReceiver.class));

        // Turning the reminder off clears it; a time not in HH:MM form is refused.
        assertEquals("تم", bridge.syncKhatma("{\"reminderEnabled\":false}"));
        assertNull(alarm(KhatmaReceiver.class));
        assertNull(notifications.getNotification(8101));
        // "8:00" lacks the leading zero of HH:MM.
        assertEquals("خطأ: إعدادات تذكير الورد غير صالحة", bridge.syncKhatma("{\"reminderTime\":\"8:00\"}"));
        assertTrue(bridge.syncKhatma("[]").startsWith("خطأ: "));
    }

    @Test public void calendarReminderOpensItsDate() throws Exception {
        // at is next rounded down to its minute. If next lies 30 s past a minute, at is that
        // minute's start, matching the "at" the calendar helper builds.
        long next = now() + 120_000, at = next - next % 60_000;
        String item = calendar("eid", "العيد", next), date = clock(next, "yyyy-MM-dd");
        // An "at" that differs by 1 ms from the phone's own value is refused with the time-zone
        // message.
        assertEquals("خطأ: اختلف حساب المنطقة الزمنية على الهاتف؛ اختر وقت التنبيه مجددًا.", bridge.syncCalendar(item.replace("" + at, "" + (at + 1))));
        assertEquals("تم", bridge.syncCalendar(item));
        assertEquals(at, alarm(CalendarReminderReceiver.class).triggerAtTime);
        fire(CalendarReminderReceiver.class);
        Notification shown = notifications.getNotification("calendar:eid", 8302);
        assertEquals("العيد", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(date, opened(shown).getString("openCalendarDate"));
        // Delivered once: syncing the same list arms nothing more; dropping it clears the notification.
        assertEquals("تم", bridge.syncCalendar(item));
        // After delivery the same list arms nothing more.
        assertNull(alarm(CalendarReminderReceiver.class));
        assertEquals("تم", bridge.syncCalendar("[]"));
        assertNull(notifications.getNotification("calendar:eid", 8302));
    }

    @Test public void taskReminderOpensItsTask() throws Exception {
        // An id with a space is "invalid", while unparsable text gives "schedule-error".
        assertEquals("invalid", bridge.syncTasks("[{\"id\":\"a b\",\"title\":\"x\",\"body\":\"\",\"at\":1}]"));
        assertEquals("schedule-error", bridge.syncTasks("{"));
        assertEquals("ok", bridge.syncTasks("[{\"id\":\"review\",\"title\":\"مراجعة الحفظ\",\"body\":\"\",\"at\":" + (now() + 60_000) + "}]"));
        // Notifications were granted in start(); exact alarms are reported as not allowed.
        assertEquals("{\"notifications\":true,\"exact\":false}", bridge.taskStatus());
        // The task alarm targets TaskReminders itself, not a separate receiver class.
        fire(TaskReminders.class);
        // Task notifications use the task id as tag and 0 as id.
        Notification shown = notifications.getNotification("review", 0);
        assertEquals("حان موعد مهمتك. اضغط لفتح التفاصيل.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("review", opened(shown).getString("openTask"));
        // Delivered once: scheduling again neither arms nor posts it.
        manager.cancelAll();
        // scheduleTasks still reports success, yet a delivered task is neither re-armed nor posted
        // again.
        assertTrue(bridge.scheduleTasks());
        assertEquals(0, notifications.size());
        assertNull(alarm(TaskReminders.class));
    }

    /** Text that is not the list a sync takes, or a list past its bounds, is refused with the class's own error. */
    @Test public void syncsRefuseBadInput() {
        // Each call is made while the array is built; every result must be an error text.
        for (String refused : new String[] {bridge.scheduleReminders("{"), bridge.syncTasbih("[]"), bridge.syncKhatma("{"), bridge.syncCalendar("{}"),
                bridge.scheduleReminders("[{\"time\":" + (now() + 372L * 86_400_000) + ",\"title\":\"بعيد\"}]"),
                bridge.syncKhatma("{\"dailyPages\":605}")})
            assertTrue(refused, refused.startsWith("خطأ: "));
        // 101 empty items exceed the limit of one hundred, and this is reported before any item is
        // checked.
        assertEquals("خطأ: يمكن حفظ مائة تنبيه تقويم كحد أقصى.", bridge.syncCalendar("[" + "{},".repeat(100) + "{}]"));
        assertEquals("invalid", bridge.syncTasks("[{\"id\":\"t\",\"title\":\"x\",\"body\":\"\",\"at\":253402300800000}]"));
        // None of the refused syncs armed an alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    /** After a restart every stored schedule is armed again, and a task that fell due meanwhile is shown. */
    @Test public void bootRestoresEverySchedule() throws Exception {
        bridge.scheduleReminders("[{\"time\":" + (now() + 60_000) + ",\"title\":\"الفجر\"}]");
        bridge.syncTasbih("{\"items\":[{\"id\":\"a\",\"text\":\"الحمد لله\",\"count\":0,\"target\":33,\"reminderMinutes\":30,\"reminderEnabled\":true}]}");
        bridge.syncKhatma("{\"reminderTime\":\"23:59\",\"reminderEnabled\":true}");
        bridge.syncCalendar(calendar("c", "موعد", now() + 3_600_000));
        bridge.syncTasks("[{\"id\":\"t\",\"title\":\"مهمة\",\"body\":\"نص\",\"at\":" + (now() + 30_000) + "}]");
        AlarmManager alarmManager = main.getSystemService(AlarmManager.class);
        // Cancels every alarm, so that only the boot broadcast can arm them again.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarmManager.cancel(alarm.operation);
        // After 40 s the task set 30 s after start is overdue, while the others still lie ahead.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));

        // Limited to this package, so the app's boot receiver gets it.
        main.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        for (Class<?> receiver : new Class<?>[] {ReminderReceiver.class, TasbihReceiver.class, KhatmaReceiver.class, CalendarReminderReceiver.class})
            assertNotNull(receiver.getSimpleName(), alarm(receiver));
        // The overdue task is posted at boot with its body as the text.
        assertEquals("نص", notifications.getNotification("t", 0).extras.getString(Notification.EXTRA_TEXT));
    }
}

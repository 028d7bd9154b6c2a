package org.quavara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the stand-in prayer calendar (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {
    /** The page's request brings back a month of times for the place and zone asked. */
    @Test public void monthForPlace() throws Exception {
        MainActivity main = App.start();
        App.bridge(main).prayerTimes(2026, 12, 21.4225, 39.8262, 4, 0, "Asia/Riyadh");
        JSONArray days = new JSONObject(App.argument(App.page(main, "onPrayerTimes("))).getJSONArray("data");
        assertEquals(31, days.length());
        String fajr = days.getJSONObject(0).getJSONObject("timings").getString("Fajr");
        assertTrue(fajr, fajr.startsWith("2026-12-01T05:") && fajr.endsWith("+03:00"));
    }

    /** Settings out of range are refused before any request. */
    @Test public void invalidSettingsRefused() throws Exception {
        MainActivity main = App.start();
        App.bridge(main).prayerTimes(2026, 12, 21.4225, 39.8262, 99, 0, "Asia/Riyadh");
        assertEquals("خطأ: إعدادات طلب المواقيت غير صالحة.", App.argument(App.page(main, "onPrayerTimes(")));
    }
}

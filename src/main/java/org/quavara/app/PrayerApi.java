/*
 * Fetches one month of prayer times from the public Aladhan calendar service and returns the raw
 * JSON text. Inputs are validated before any connection is made. The request is bounded by
 * timeouts and a size cap, and any failure reaches the caller as an exception.
 */
package org.quavara.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.TimeZone;

public final class PrayerApi {
    public static String month(int year, int month, double latitude, double longitude, int method, int school, String timezone) throws Exception {
        // Allows only calculation methods 1–5, 15 and 23, schools 0 or 1, and a time zone id the
        // runtime knows. This also keeps the query string limited to numbers and an encoded id.
        boolean validRequest = year >= 1900 && year <= 2200 && month >= 1 && month <= 12
                && Double.isFinite(latitude) && Math.abs(latitude) <= 89.0
                && Double.isFinite(longitude) && Math.abs(longitude) <= 180.0
                && (method == 1 || method == 2 || method == 3 || method == 4 || method == 5 || method == 15 || method == 23)
                && (school == 0 || school == 1) && timezone != null && timezone.length() <= 80
                && Arrays.asList(TimeZone.getAvailableIDs()).contains(timezone);
        if (!validRequest) throw new IllegalArgumentException("إعدادات طلب المواقيت غير صالحة.");
        URL url = new URL("https://api.aladhan.com/v1/calendar/" + year + "/" + month
                + "?latitude=" + latitude + "&longitude=" + longitude + "&method=" + method
                + "&school=" + school + "&timezonestring=" + URLEncoder.encode(timezone, "UTF-8") + "&iso8601=true");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        // Redirects are not followed, so a 3xx answer fails the 200 check below instead of
        // fetching from elsewhere.
        connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("تعذر تحديث المواقيت الآن. الحساب المحلي مستمر.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int total = 0, count;
                // Counts bytes across reads and throws once the running total passes 500,000,
                // before that chunk is buffered.
                while ((count = input.read(buffer)) != -1) { total += count; if (total > 500_000) throw new IOException("استجابة المصدر أكبر من المسموح."); output.write(buffer, 0, count); }
                return output.toString("UTF-8");
            }
        } finally { connection.disconnect(); }
    }
}

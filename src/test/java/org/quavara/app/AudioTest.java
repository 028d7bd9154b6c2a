/*
 * Checks the audio download path through the page bridge against Robolectric's DownloadManager. A
 * catalog key becomes one queued request, the request id is stored in preferences, and the listing
 * reports it as downloading or complete. A repeat download of a finished file enqueues nothing,
 * and a delete clears both the file and the listing.
 */
package org.quavara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /** A key from the page becomes a DownloadManager request for its url and file; list reports it, delete removes it. */
    @Test public void downloadListAndDelete() throws Exception {
        MainActivity main = App.start();
        MainActivity.Bridge bridge = App.bridge(main);
        ShadowDownloadManager manager = shadowOf(main.getSystemService(DownloadManager.class));
        assertEquals("تم", bridge.downloadAudio("fatiha"));
        AudioCatalog.Item item = AudioCatalog.fromKey(main, "fatiha");
        // The bridge stores the DownloadManager id in the "audio-downloads" preferences under the
        // key. A default of -1 finds no request, and the assertions that follow would fail.
        DownloadManager.Request request = manager.getRequest(main.getSharedPreferences("audio-downloads", 0).getLong("fatiha", -1));
        assertEquals(Uri.parse(item.url), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(item.file), shadowOf(request).getDestination());
        // Strips the outer brackets so that the one listed item parses as an object. This works
        // only while the list holds exactly one item.
        assertEquals("downloading", new JSONObject(bridge.listAudio().replaceAll("^\\[|\\]$", "")).getString("status"));

        // A finished download with its file is not fetched again.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // One byte is enough for the file to exist alongside the successful status.
        try (FileOutputStream out = new FileOutputStream(item.file)) { out.write(1); }
        assertEquals("تم", bridge.downloadAudio("fatiha"));
        // The count is still 1, so the second downloadAudio call queued no new request.
        assertEquals(1, manager.getRequestCount());
        assertTrue(bridge.listAudio().contains("\"complete\""));

        assertEquals("تم", bridge.deleteAudio("fatiha"));
        assertFalse(item.file.exists());
        assertEquals("[]", bridge.listAudio());
    }

    /** An unknown key gives the catalog's error and no request. */
    @Test public void unknownKeyIsRefused() {
        MainActivity main = App.start();
        assertEquals("خطأ: هذه التلاوة غير موجودة في القائمة.", App.bridge(main).downloadAudio("nothing"));
        assertEquals(0, shadowOf(main.getSystemService(DownloadManager.class)).getRequestCount());
    }
}

/*
 * The optional recitations listed in the bundled asset audio-catalog.json, each with a key, an
 * Arabic title and a url. An item's file lies in the app's external "audio" folder, where
 * DownloadManager writes it. read also serves other bounded text reads, such as the release files.
 */
package org.quavara.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AudioCatalog {
    private AudioCatalog() {}

    public static final class Item {
        public final String key, title, url;
        public final File file;
        private Item(String key, String title, String url, File file) { this.key = key; this.title = title; this.url = url; this.file = file; }
    }

    /** Reads the whole stream as UTF-8 and closes it; more than maxBytes is refused. */
    public static String read(InputStream input, int maxBytes) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int total = 0, count;
            while ((count = in.read(buffer)) != -1) {
                total += count;
                if (total > maxBytes) throw new IOException("الملف أكبر من المسموح.");
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    /** Throws for a key that the catalog does not hold. */
    public static Item fromKey(Context context, String key) throws Exception {
        JSONArray items = new JSONArray(read(context.getAssets().open("audio-catalog.json"), 65536));
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (item.getString("key").equals(key))
                return new Item(key, item.getString("title"), item.getString("url"),
                        new File(context.getExternalFilesDir("audio"), key + ".mp3"));
        }
        throw new IllegalArgumentException("هذه التلاوة غير موجودة في القائمة.");
    }
}

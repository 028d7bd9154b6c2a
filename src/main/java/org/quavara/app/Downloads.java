/*
 * Tracks optional audio downloads that are handed to the system DownloadManager. It keeps one
 * private preference entry per catalog item, mapping the item's key to its DownloadManager id.
 * enqueue starts or reuses a download and records the id. complete and list read that id back and
 * combine the download row's status with the file on disk, and delete removes both and drops the
 * entry. The preferences are the only shared state, and an item with no entry counts as never
 * downloaded.
 */
package org.quavara.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Downloads {
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("audio-downloads", Context.MODE_PRIVATE); }
    private static DownloadManager manager(Context context) { return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE); }

    /**
     * Synchronized on the class, like delete, so two calls for the same item cannot both enqueue
     * it or interleave the id write with a removal.
     */
    public static synchronized void enqueue(Context context, AudioCatalog.Item item) throws Exception {
        if (complete(context, item)) return;
        long existing = prefs(context).getLong(item.key, -1);
        if (existing != -1) {
            try (Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(existing))) {
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    // A download that is still pending, running or paused is left alone with its
                    // recorded id, so repeated requests do not start duplicates.
                    if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED) return;
                }
            }
            // Any other recorded id is removed before a fresh request replaces it, including one
            // the manager no longer knows.
            manager(context).remove(existing);
        }
        // Clears a partial or stale file at the destination first. If it cannot be deleted, the
        // method throws before enqueuing or touching the stored id.
        if (item.file.exists() && !item.file.delete()) throw new Exception("تعذر حذف ملف التنزيل السابق");
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.url));
        request.setTitle(item.title).setDescription("تنزيل اختياري — القرآن العظيم").setMimeType("audio/mpeg")
                .setDestinationUri(Uri.fromFile(item.file)).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true);
        long id = manager(context).enqueue(request);
        // Overwrites the key's entry so later status checks follow the newest download id.
        prefs(context).edit().putLong(item.key, id).apply();
    }

    /**
     * True only when the destination is a non-empty file and the recorded id's row reports
     * STATUS_SUCCESSFUL. A missing entry, a missing row or a failed query all give false.
     */
    public static boolean complete(Context context, AudioCatalog.Item item) {
        if (!item.file.isFile() || item.file.length() == 0) return false;
        long id = prefs(context).getLong(item.key, -1);
        if (id == -1) return false;
        try (Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(id))) {
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception ignored) { return false; }
    }

    public static String list(Context context) {
        JSONArray result = new JSONArray();
        // Every preference key is treated as an item key. A key that fromKey rejects, or whose
        // value is not a long, throws and is skipped by the outer catch.
        for (String key : prefs(context).getAll().keySet()) {
            try {
                AudioCatalog.Item item = AudioCatalog.fromKey(context, key);
                long id = prefs(context).getLong(key, -1);
                long size = item.file.exists() ? item.file.length() : 0; long total = 0;
                // Stays "failed", with the on-disk size and a total of 0, when the manager has no
                // row for the id.
                String status = "failed";
                try (Cursor cursor = manager(context).query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int value = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        status = value == DownloadManager.STATUS_SUCCESSFUL ? "complete"
                                : value == DownloadManager.STATUS_FAILED ? "failed"
                                : value == DownloadManager.STATUS_PAUSED ? "paused" : "downloading";
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // A successful row whose file has since disappeared is reported as failed.
                        if (status.equals("complete") && !item.file.isFile()) status = "failed";
                    }
                }
                // Sizes are floored at 0 because the manager's byte columns can be negative while
                // the size is unknown.
                result.put(new JSONObject().put("key", key).put("title", item.title).put("status", status)
                        .put("size", Math.max(0, size)).put("total", Math.max(0, total)));
            } catch (Exception ignored) {}
        }
        return result.toString();
    }

    /**
     * The preference entry is dropped last, so if the file cannot be deleted the key remains and
     * still shows up in list.
     */
    public static synchronized void delete(Context context, String key) throws Exception {
        AudioCatalog.Item item = AudioCatalog.fromKey(context, key);
        long id = prefs(context).getLong(key, -1);
        if (id != -1) manager(context).remove(id);
        if (item.file.exists() && !item.file.delete()) throw new Exception("تعذر حذف الملف");
        prefs(context).edit().remove(key).apply();
    }
}

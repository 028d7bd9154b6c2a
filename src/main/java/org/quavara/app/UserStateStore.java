package org.quavara.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Native storage for the app's user state snapshot. */
public final class UserStateStore {
    private static final String KEY = "snapshot";
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user-state", Context.MODE_PRIVATE);
    }

    /** Returns the stored snapshot, or an empty string. */
    public static String read(Context context) { return prefs(context).getString(KEY, ""); }

    /** Validates the snapshot as JSON and stores it asynchronously. */
    public static boolean save(Context context, String snapshot) {
        // Null or over 2,000,000-character snapshots are rejected; only a JSON object, not an
        // array, is accepted.
        if (snapshot == null || snapshot.length() > 2_000_000) return false;
        try {
            new JSONObject(snapshot);
            // apply() writes asynchronously; flush() is needed to force it to disk.
            prefs(context).edit().putString(KEY, snapshot).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Synchronously rewrites the stored snapshot so it is committed to disk. */
    public static boolean flush(Context context) {
        try {
            String snapshot = read(context);
            // An empty snapshot needs no write and counts as success; commit() blocks until the
            // write finishes.
            return snapshot.isEmpty() || prefs(context).edit().putString(KEY, snapshot).commit();
        } catch (Exception ignored) {
            return false;
        }
    }
}

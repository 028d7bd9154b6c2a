/*
 * Starts the app: a WebView shows the bundled page index.html, and one bridge object hands each
 * call of the page on to the class that does the job, giving back its result or its error
 * message. Answers that arrive later (prayer times, a book import, update status) go to the page
 * through evaluateJavascript. The open* extras of a tapped notification are handed to the page.
 */
package org.quavara.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Holds the WebView and updater that the bridge and the page calls use, plus whether the last
 * location request ended with neither location permission granted.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes that tell apart results arriving in onActivityResult and
     * onRequestPermissionsResult. onActivityResult checks AppUpdater.INSTALL_PERMISSION_REQUEST
     * first, so a code equal to it would never reach the import branch.
     */
    static final int IMPORT_REQUEST = 41, LOCATION_REQUEST = 42, NOTIFICATION_REQUEST = 43;
    private WebView web;
    private AppUpdater updater;
    /**
     * Starts false and is rewritten only after a LOCATION_REQUEST answer. location() passes it to
     * LocationPolicy.shouldAsk together with the current grants.
     */
    private boolean locationDenied;

    /**
     * Lets bridge calls throw checked exceptions, so that result can turn every failure into text
     * for the page.
     */
    interface Job { Object run() throws Exception; }

    /** A job's result as text: its value, "تم" when it has none, or its error message. */
    static String result(Job job) {
        // For example, a job returning null gives "تم", one returning a JSONObject gives its JSON
        // text, and one throwing an Exception with message "x" gives "خطأ: x". Only Exception is
        // caught, so an Error still propagates.
        try { Object value = job.run(); return value == null ? "تم" : String.valueOf(value); }
        catch (Exception error) { return "خطأ: " + error.getMessage(); }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so that the "app" object is present when index.html first
        // loads.
        web.addJavascriptInterface(new Bridge(), "app");
        setContentView(web);
        // The status callback uses page, which needs web, so web must already be set here. Each
        // status reaches the page's onUpdate as its toString text.
        updater = new AppUpdater(this, status -> page("onUpdate", status.toString()));
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the intent that first started the
        // activity, and opened() would report the old notification's extras.
        setIntent(intent);
        // The page is already loaded here, so the extras are pushed to it. On a fresh start the
        // page pulls them instead through the bridge's opened().
        page("openSection", opened());
    }

    /**
     * Flushing on both pause and stop writes state that the page saved through saveState, even if
     * only one of the two callbacks runs before the process ends.
     */
    @Override protected void onPause() { UserStateStore.flush(this); super.onPause(); }
    @Override protected void onStop() { UserStateStore.flush(this); super.onStop(); }

    /** Calls a function of the page with one string argument, on the UI thread. */
    private void page(String function, String value) {
        // JSONObject.quote turns the value into a quoted, escaped string literal, so a"b becomes
        // onUpdate("a\"b"). The call is posted to the UI thread because bridge methods and the
        // worker threads do not run there.
        runOnUiThread(() -> web.evaluateJavascript(function + "(" + JSONObject.quote(value) + ")", null));
    }

    /**
     * Copies only the five open* keys. An intent without extras gives "{}", and a tap with
     * openTask="review" gives {"openTask":"review"}. If put throws, the loop stops and the object
     * keeps the keys copied so far.
     */
    private String opened() {
        JSONObject open = new JSONObject();
        Bundle extras = getIntent().getExtras();
        try {
            for (String key : new String[] {"openPrayer", "openTasbih", "openKhatma", "openCalendarDate", "openTask"})
                if (extras != null && extras.containsKey(key)) open.put(key, extras.get(key));
        } catch (Exception ignored) {}
        return open.toString();
    }

    private boolean granted(String permission) { return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    private void askNotifications() {
        // Below API 33 there is no runtime notification permission. The request is posted to the
        // UI thread and does not wait for an answer, so the sync that called this goes ahead at
        // once.
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS))
            runOnUiThread(() -> requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST));
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Reads the current grants rather than the results array. Granting just one of fine or
        // coarse is enough to clear the flag.
        if (request == LOCATION_REQUEST)
            locationDenied = !granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // Forwarded whatever the result code is; the updater decides what the answer means.
        if (request == AppUpdater.INSTALL_PERMISSION_REQUEST) updater.permissionResult();
        else if (request == IMPORT_REQUEST && code == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The PDF is read and stored off the UI thread. Both the result and the error text
            // (formatted by LocalBooks.message) reach the page through onBookImported.
            new Thread(() -> {
                String text;
                try { text = LocalBooks.importPdf(this, uri).toString(); }
                catch (Exception error) { text = "خطأ: " + LocalBooks.message(error); }
                page("onBookImported", text);
            }, "book-import").start();
        }
    }

    /** The page's one bridge, named "app" in its script. */
    public final class Bridge {
        private final Activity context = MainActivity.this;

        @JavascriptInterface public String scheduleReminders(String json) {
            // The permission request is only started here, so the alarms are scheduled whether or
            // not notifications end up allowed.
            askNotifications(); return result(() -> { Reminders.schedule(context, json); return null; });
        }
        @JavascriptInterface public String cancelReminders() { return result(() -> { Reminders.cancel(context); return null; }); }
        @JavascriptInterface public boolean exactAllowed() { return Reminders.exactAllowed(context); }
        @JavascriptInterface public boolean notificationsAllowed() { return Reminders.notificationsAllowed(context); }
        @JavascriptInterface public String syncTasbih(String json) {
            askNotifications(); return result(() -> { TasbihReminders.sync(context, json); return null; });
        }
        @JavascriptInterface public String syncKhatma(String json) {
            askNotifications(); return result(() -> { KhatmaReminders.sync(context, json); return null; });
        }
        @JavascriptInterface public String syncCalendar(String json) {
            askNotifications(); return result(() -> { CalendarReminders.sync(context, json); return null; });
        }
        /**
         * Not wrapped in result: the page gets TaskReminders' own status word, such as "ok" or
         * "invalid", instead of "تم" or "خطأ: ...".
         */
        @JavascriptInterface public String syncTasks(String json) { askNotifications(); return TaskReminders.sync(context, json); }
        @JavascriptInterface public boolean scheduleTasks() { return TaskReminders.schedule(context, true); }
        @JavascriptInterface public String taskStatus() { return TaskReminders.status(context); }
        @JavascriptInterface public String readState() { return UserStateStore.read(context); }
        @JavascriptInterface public boolean saveState(String json) { return UserStateStore.save(context, json); }
        @JavascriptInterface public String downloadAudio(String key) {
            return result(() -> { Downloads.enqueue(context, AudioCatalog.fromKey(context, key)); return null; });
        }
        @JavascriptInterface public String listAudio() { return Downloads.list(context); }
        @JavascriptInterface public String deleteAudio(String key) { return result(() -> { Downloads.delete(context, key); return null; }); }
        @JavascriptInterface public String listBooks() { return result(() -> LocalBooks.list(context)); }
        @JavascriptInterface public String deleteBook(String id) {
            // Rethrows the failure with LocalBooks.message as its message, so the page sees that
            // text after "خطأ: ".
            return result(() -> { try { LocalBooks.delete(context, id); return null; } catch (Exception error) { throw new Exception(LocalBooks.message(error)); } });
        }
        @JavascriptInterface public void importBook() {
            // startActivityForResult runs on the UI thread. The chosen document comes back to
            // onActivityResult under IMPORT_REQUEST.
            runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), IMPORT_REQUEST));
        }
        /** An empty id opens the bundled book; page 0 resumes it where the reader saved it. */
        @JavascriptInterface public void openBook(String id, int page, boolean dark) {
            // Any page below 1, for any id, is replaced by the page stored as "great-page" in the
            // "book-reader" preferences, or 1 when none is stored.
            if (page < 1) page = getSharedPreferences("book-reader", MODE_PRIVATE).getInt("great-page", 1);
            Intent intent = new Intent(context, BookReaderActivity.class).putExtra("page", page).putExtra("dark", dark);
            // With a null or empty id no localBookId extra is sent, and the reader opens the
            // bundled book.
            if (id != null && !id.isEmpty()) intent.putExtra("localBookId", id);
            startActivity(intent);
        }
        @JavascriptInterface public void prayerTimes(int year, int month, double latitude, double longitude, int method, int school, String zone) {
            // The request runs on its own thread. Its result, or its "خطأ: " text, arrives later
            // through onPrayerTimes instead of as a return value.
            new Thread(() -> page("onPrayerTimes", result(() -> PrayerApi.month(year, month, latitude, longitude, method, school, zone))),
                    "prayer-times").start();
        }
        @JavascriptInterface public String location() {
            boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION), coarse = granted(Manifest.permission.ACCESS_COARSE_LOCATION);
            // The permission dialog is only posted here. This call still answers from the grants
            // held now, so on a first request the page gets the error below and must ask again
            // after granting.
            if (LocationPolicy.shouldAsk(fine, coarse, locationDenied, true))
                runOnUiThread(() -> requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST));
            if (!fine && !coarse) return "خطأ: لم يُمنح إذن الموقع.";
            return result(() -> {
                LocationManager manager = getSystemService(LocationManager.class);
                // Only enabled providers are checked, in the order the manager lists them. The
                // first last-known fix that LocationPolicy.fresh accepts is returned.
                for (String provider : manager.getProviders(true)) {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && LocationPolicy.fresh(SystemClock.elapsedRealtimeNanos(), fix.getElapsedRealtimeNanos()))
                        return new JSONObject().put("latitude", fix.getLatitude()).put("longitude", fix.getLongitude());
                }
                // Reached when no provider has a fix, or none of them is fresh.
                throw new Exception("لا يوجد موقع حديث؛ أدخل الإحداثيات بنفسك.");
            });
        }
        @JavascriptInterface public String updateInfo() { return updater.info(); }
        @JavascriptInterface public void checkUpdate() { updater.check(); }
        @JavascriptInterface public void downloadUpdate(int version) { updater.download(version); }
        @JavascriptInterface public void openBrowser(int version) { updater.openBrowser(version); }
        @JavascriptInterface public void copyLink(int version) { updater.copyLink(version); }
        @JavascriptInterface public void installUpdate(int version) { updater.install(version); }
        /**
         * Lets the page read the open* extras of the notification that started the activity.
         */
        @JavascriptInterface public String opened() { return MainActivity.this.opened(); }
    }
}

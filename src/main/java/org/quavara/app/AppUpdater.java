/*
 * Checks a configured release manifest for a newer build of this app, downloads the advertised APK
 * into the cache, checks it, and opens the system installer. The constructor sets `channel` from a
 * bundled asset, and a null channel leaves every network path disabled. `check()` validates the
 * manifest and stores it in `release`. `download`, `install`, `openBrowser` and `copyLink` act
 * only when the caller's version equals that stored `versionCode`. `busy` lets only one of check,
 * download or install run its background thread at a time. Every outcome reaches the listener
 * through `send` or `failure` as a JSON status object.
 */
package org.quavara.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the release manifest named in release-channel.json, downloads the advertised APK into the
 * app cache, verifies its size, hash, package identity and signers, and hands it to the system
 * installer. Status and error messages are reported to the listener as JSON.
 */
public final class AppUpdater {
  /**
   * Request code passed to `startActivityForResult` when the install-sources settings screen is
   * opened for the install permission.
   */
  public static final int INSTALL_PERMISSION_REQUEST = 303;
  public interface Listener { void send(JSONObject status); }

  private final Activity activity;
  private final Listener listener;
  /**
   * Manifest URI; null means updates are disabled, either because the config was rejected or
   * because reading it threw.
   */
  private URI channel;
  /**
   * Last manifest that passed every check in `check()`, or null. Callers copy it into a local so a
   * concurrent check cannot change it mid-operation.
   */
  private volatile JSONObject release;
  /**
   * Held from the start of `check`, `download` or `install` until its worker thread finishes;
   * `compareAndSet` drops a second request instead of queueing it.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Version waiting for the install permission, written before the settings screen opens; 0 means
   * none.
   */
  private volatile int pendingInstall;

  public AppUpdater(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
    try {
      // Any failure here, whether a missing asset, bad JSON or a rejected URL, lands in the catch
      // and leaves the updater disabled.
      JSONObject config = new JSONObject(AudioCatalog.read(activity.getAssets().open("release-channel.json"), 4096));
      // Only schemaVersion 1 with a non-empty `manifestUrl` enables updates; otherwise `channel`
      // stays null.
      if (config.getInt("schemaVersion") == 1 && !config.optString("manifestUrl").isEmpty()) {
        channel = ReleasePolicy.channel(config.getString("manifestUrl"));
      }
    } catch (Exception ignored) {
      channel = null;
    }
  }

  /**
   * Requests the signer-related flags so the same `PackageInfo` can feed both version and signer
   * comparisons.
   */
  private PackageInfo installed() throws Exception {
    return activity.getPackageManager().getPackageInfo(
        activity.getPackageName(), PackageSigners.flags(Build.VERSION.SDK_INT));
  }

  private static long code(PackageInfo info) {
    // From API 28 it reads the long version code; older devices only have the int `versionCode`.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Returns the base status JSON: whether updates are enabled, plus the installed version code and
   * name. If the package lookup throws, it returns only `{"enabled":false}`.
   */
  public String info() {
    try {
      return new JSONObject().put("enabled", channel != null).put("installedCode", code(installed()))
          .put("installedVersion", installed().versionName).toString();
    } catch (Exception ignored) {
      return "{\"enabled\":false}";
    }
  }

  /**
   * Adds the status string to `info()`. If that JSON cannot be built, an empty object is returned
   * instead of throwing.
   */
  private JSONObject status(String value) {
    try { return new JSONObject(info()).put("status", value); }
    catch (Exception ignored) { return new JSONObject(); }
  }

  private void send(String value, String message) {
    try {
      JSONObject next = status(value);
      JSONObject current = release;
      // When a manifest is stored, its version, size and notes go with every status, so the UI can
      // show what is being handled.
      if (current != null) {
        for (String key : new String[]{"versionCode", "versionName", "bytes", "notes"})
          next.put(key, current.get(key));
      }
      // Download progress is reported separately, so these two states are pinned to 100.
      if (value.equals("verifying") || value.equals("ready")) next.put("progress", 100);
      if (message != null) next.put("message", message);
      listener.send(next);
    } catch (Exception ignored) { }
  }

  /**
   * Turns an exception and the stage it happened in into a short code and a user message.
   * `UpdateTransfer.Failure` is tested first, so its own code wins, for example
   * `Failure("STORAGE")` thrown at "save". Other exceptions map by type. A
   * `FileNotFoundException`, or any other exception in the "prepare" or "save" stage, becomes
   * STORAGE.
   */
  private void failure(Exception cause, String stage) {
    final String code;
    if (cause instanceof UpdateTransfer.Failure) code = ((UpdateTransfer.Failure) cause).code;
    else if (cause instanceof SocketTimeoutException) code = "TIMEOUT";
    else if (cause instanceof UnknownHostException) code = "NETWORK";
    else if (cause instanceof SSLException) code = "TLS";
    else if (cause instanceof FileNotFoundException || stage.equals("prepare") || stage.equals("save")) code = "STORAGE";
    else code = "UNKNOWN";
    final String message;
    // A code matching none of the named cases gets the last, generic identity message.
    if (code.startsWith("HTTP-")) message = "رفض خادم التحديث طلب التنزيل. أعد المحاولة أو استخدم المتصفح.";
    else if (code.equals("TIMEOUT") || code.equals("NETWORK") || code.equals("TLS"))
      message = "تعذر إكمال الاتصال بخادم التحديث. أعد المحاولة أو نزّل باستخدام المتصفح.";
    else if (code.equals("STORAGE")) message = "تعذر حفظ ملف التحديث. تحقق من وجود مساحة كافية على الهاتف.";
    else if (code.equals("HASH") || code.equals("SIZE"))
      message = "ملف التحديث غير مكتمل أو لم يطابق البصمة المطلوبة. أعد التنزيل.";
    else if (code.equals("APK_PARSE"))
      message = "اكتمل التنزيل، لكن لم يتمكن الهاتف من قراءة معلومات APK. يمكنك تنزيل النسخة نفسها باستخدام المتصفح.";
    else if (code.equals("IDENTITY_INSTALLED_CERT") || code.equals("IDENTITY_ARCHIVE_CERT"))
      message = "اكتمل تنزيل الملف، لكن أندرويد لم يُرجع شهادة توقيع قابلة للمقارنة. احتفظ بالتطبيق وبياناته واستخدم ملف APK الرسمي للتحديث.";
    else if (code.equals("IDENTITY_SIGNATURE"))
      message = "شهادة توقيع الملف لا تطابق التطبيق المثبت. لم يُفتح المثبت؛ لا تحذف التطبيق لمعالجة هذا الخطأ.";
    else if (code.startsWith("IDENTITY_"))
      message = "اكتمل التنزيل، لكن بيانات ملف التحديث لا تطابق النسخة المعلنة. افحص التحديث مجددًا أو استخدم ملف APK الرسمي.";
    else if (code.equals("UNKNOWN"))
      message = "تعذر إتمام التحديث. أعد المحاولة أو انسخ رابط التحديث وافتحه بنفسك.";
    else
      message = "لم ينجح التحقق من هوية ملف التحديث. أعد المحاولة أو استخدم المتصفح.";
    Log.w("QuranUpdater", code + " stage=" + stage, cause);
    // The code is appended in parentheses, for example a hash mismatch ends in "(HASH)", so a
    // report can be matched to the log line.
    send("download-error", message + " (" + code + ")");
  }

  private HttpURLConnection connection(URI uri) throws Exception {
    // Only URIs with the channel's scheme and host and no explicit port are allowed. For example,
    // an https channel on the same host with port 8443 makes `getPort()` return 8443, not -1, so
    // it throws.
    if (channel == null || !channel.getScheme().equals(uri.getScheme()) || !channel.getHost().equals(uri.getHost()) || uri.getPort() != -1)
      throw new IOException();
    HttpURLConnection http = (HttpURLConnection) uri.toURL().openConnection();
    http.setConnectTimeout(10000);
    http.setReadTimeout(20000);
    // With redirects off, a 3xx reply is just a non-200 status. `check()` then reports offline,
    // and `download()` reports a code such as "HTTP-302".
    http.setInstanceFollowRedirects(false);
    http.setUseCaches(false);
    http.setRequestProperty("User-Agent", "Al-Quran-Al-Azeem/" + installed().versionName + " (Android; app-updates)");
    http.setRequestProperty("Cache-Control", "no-cache");
    // Asks for an unencoded body, so the bytes received are the file bytes that the size and hash
    // checks cover.
    http.setRequestProperty("Accept-Encoding", "identity");
    return http;
  }

  public void check() {
    // A disabled updater answers at once without starting a thread or taking `busy`.
    if (channel == null) { send("disabled", null); return; }
    if (!busy.compareAndSet(false, true)) return;
    send("checking", null);
    new Thread(() -> {
      HttpURLConnection http = null;
      try {
        http = connection(channel);
        http.setRequestProperty("Accept", "application/json");
        if (http.getResponseCode() != 200) throw new IOException();
        JSONObject next = new JSONObject(AudioCatalog.read(http.getInputStream(), 32768));
        for (String key : new String[]{"schemaVersion", "versionCode", "bytes", "minSdk"}) {
          // Each of these fields must be a JSON number equal to its long value. For example,
          // `versionCode` 42.5 reads back as 42 and fails, and the string "42" fails the `Number`
          // test.
          Object value = next.get(key); // exact JSON integers only, no coercion/rounding
          if (!(value instanceof Number) || ((Number) value).doubleValue() != next.getLong(key))
            throw new IllegalArgumentException();
        }
        if (next.getInt("schemaVersion") != 1) throw new IllegalArgumentException();
        // Called only for the checks it performs; the return value is not used.
        ReleasePolicy.metadata(next.getString("applicationId"), next.getLong("versionCode"), next.getString("versionName"),
            next.getLong("bytes"), next.getString("sha256"), next.getInt("minSdk"));
        ReleasePolicy.apk(channel, next.getString("apk"));
        // The APK name is tied to the version name, for example versionName "2.1.0" must name
        // "Al-Quran-Al-Azeem-2.1.0.apk".
        if (!next.getString("apk").equals("Al-Quran-Al-Azeem-" + next.getString("versionName") + ".apk"))
          throw new IllegalArgumentException();
        JSONArray notes = next.getJSONArray("notes");
        // Notes are limited to 12 entries, each a string of at most 300 characters.
        if (notes.length() > 12) throw new IllegalArgumentException();
        for (int index = 0; index < notes.length(); index += 1)
          if (!(notes.get(index) instanceof String) || notes.getString(index).length() > 300)
            throw new IllegalArgumentException();
        release = next;
        // Example: installed 40, manifest 42 with minSdk 26 on an API 24 device gives
        // "incompatible". A manifest `versionCode` of 40 or less gives "current".
        String state = next.getLong("versionCode") <= code(installed()) ? "current"
            : next.getInt("minSdk") > Build.VERSION.SDK_INT ? "incompatible" : "available";
        send(state, null);
      } catch (IllegalArgumentException | JSONException error) {
        release = null;
        send("error", "ملف معلومات التحديث غير صالح. حاول لاحقًا.");
      } catch (Exception error) {
        release = null;
        send("offline", "تعذر فحص التحديث الآن. يمكنك متابعة استخدام التطبيق.");
      } finally {
        if (http != null) http.disconnect();
        busy.set(false);
      }
    }, "app-update-check").start();
  }

  /**
   * Builds the cached APK path from the version code, for example 42 gives
   * cache/updates/update-42.apk. The updates directory is created if missing.
   */
  private File target(JSONObject current) throws Exception {
    File dir = new File(activity.getCacheDir(), "updates");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
    return new File(dir, "update-" + current.getInt("versionCode") + ".apk");
  }

  private void verify(File file, JSONObject current) throws Exception {
    // The size and hash are checked first, so the package manager only parses a file whose bytes
    // match the manifest.
    UpdateTransfer.verifyBytes(file, current.getLong("bytes"), current.getString("sha256"));
    PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
        PackageSigners.flags(Build.VERSION.SDK_INT));
    PackageInfo installed = installed();
    if (archive == null || archive.applicationInfo == null) throw new UpdateTransfer.Failure("APK_PARSE");
    // `identityProblem` returns null when the archive matches the manifest, the installed app and
    // this device. Otherwise its result becomes the suffix of the failure code, for example
    // "SIGNATURE" becomes IDENTITY_SIGNATURE.
    String identity = ReleasePolicy.identityProblem(archive.packageName, code(archive), current.getLong("versionCode"),
        code(installed), archive.versionName, current.getString("versionName"), archive.applicationInfo.minSdkVersion,
        current.getInt("minSdk"), Build.VERSION.SDK_INT, PackageSigners.read(installed, Build.VERSION.SDK_INT),
        PackageSigners.read(archive, Build.VERSION.SDK_INT));
    if (identity != null) {
      Log.w("QuranUpdater", "identity=" + identity + " installed=" + code(installed)
          + " actual=" + code(archive) + " expected=" + current.getLong("versionCode")
          + " actualName=" + archive.versionName + " expectedName=" + current.getString("versionName")
          + " actualMin=" + archive.applicationInfo.minSdkVersion + " expectedMin=" + current.getInt("minSdk"));
      throw new UpdateTransfer.Failure("IDENTITY_" + identity);
    }
  }

  public void download(int version) {
    JSONObject current = release;
    // Acts only on the stored manifest's version and when no other check, download or install
    // holds `busy`.
    if (current == null || current.optInt("versionCode") != version || !busy.compareAndSet(false, true)) return;
    new Thread(() -> {
      // `stage` is updated as the work goes on so `failure` can tell where an exception arose.
      HttpURLConnection http = null; File part = null; String stage = "prepare";
      try {
        // Repeats the checks from `check()`, because the installed version may have changed since.
        if (current.getLong("versionCode") <= code(installed()) || current.getInt("minSdk") > Build.VERSION.SDK_INT)
          throw new IOException();
        File destination = target(current);
        // An APK already saved for this version is reused if it still verifies. Otherwise it is
        // deleted, and a failed delete stops the download.
        if (destination.isFile()) {
          try { verify(destination, current); send("ready", null); return; }
          catch (Exception ignored) { if (!destination.delete()) throw new IOException(); }
        }
        send("downloading", null);
        // Bytes are written to a separate pending file and renamed only after verification, so
        // `destination` never holds an unchecked download.
        part = UpdateTransfer.pending(destination.getParentFile(), version);
        stage = "connect";
        http = connection(ReleasePolicy.apk(channel, current.getString("apk")));
        http.setRequestProperty("Accept", "application/vnd.android.package-archive");
        int status = http.getResponseCode();
        if (status != 200) throw new UpdateTransfer.Failure("HTTP-" + status);
        long expected = current.getLong("bytes");
        stage = "transfer";
        try (InputStream input = http.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
          UpdateTransfer.copy(input, output, expected, percent -> {
            // Progress goes straight to the listener with the version code, skipping `send`, so
            // these messages carry no manifest fields.
            try { listener.send(status("downloading").put("versionCode", version).put("progress", percent)); }
            catch (Exception ignored) { }
          });
        }
        stage = "verify";
        send("verifying", null);
        verify(part, current);
        stage = "save";
        // A failed rename is reported as STORAGE. After a successful rename, the cleanup below
        // finds no pending file to delete.
        if (!part.renameTo(destination)) throw new UpdateTransfer.Failure("STORAGE");
        send("ready", null);
      } catch (Exception error) {
        failure(error, stage);
      } finally {
        if (http != null) http.disconnect();
        if (part != null && part.exists()) part.delete();
        busy.set(false);
      }
    }, "app-update-download").start();
  }

  /** Opens the release download page in a browser chosen by the user. */
  public void openBrowser(int version) {
    // Needs no `busy`, so it can run while a download is in progress.
    JSONObject current = release;
    if (current == null || current.optInt("versionCode") != version) return;
    new Thread(() -> {
      try {
        // Returns silently when the release is no longer newer or no longer compatible.
        if (current.getLong("versionCode") <= code(installed()) || current.getInt("minSdk") > Build.VERSION.SDK_INT) return;
        // Save the user's state before leaving the app for the browser.
        if (!UserStateStore.flush(activity))
          { send("download-error", "تعذر حفظ بياناتك قبل التحديث. وفر مساحة ثم حاول مجددًا. (DATA_SAVE)"); return; }
        final Uri url = Uri.parse(ReleasePolicy.downloadPage(channel, current.getString("versionName")).toString());
        activity.runOnUiThread(() -> {
          try {
            // The browsable category and the chooser let the user pick a browser to open the
            // download page.
            Intent intent = new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(Intent.createChooser(intent, "اختر المتصفح لتنزيل التحديث"));
          } catch (Exception ignored) {
            send("download-error", "تعذر فتح المتصفح. انسخ رابط التحديث وافتحه بنفسك، أو ثبّت ملف APK الرسمي من جهازك.");
          }
        });
      } catch (Exception error) { failure(error, "browser"); }
    }, "app-update-browser").start();
  }

  /** Puts the release download page link on the clipboard so the user can open it themselves. */
  public void copyLink(int version) {
    JSONObject current = release;
    if (current == null || current.optInt("versionCode") != version) return;
    try {
      final String link = ReleasePolicy.downloadPage(channel, current.getString("versionName")).toString();
      activity.runOnUiThread(() -> {
        try {
          ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setPrimaryClip(ClipData.newPlainText("تنزيل تحديث القرآن العظيم", link));
          send("download-error", "نُسخ رابط صفحة التنزيل. الصقه في المتصفح الذي تختاره.");
        } catch (Exception ignored) {
          send("download-error", "تعذر نسخ الرابط. استخدم رابط APK الرسمي من المحادثة.");
        }
      });
    } catch (Exception error) {
      failure(error, "browser-link");
    }
  }

  /**
   * Re-verifies the saved APK before every install attempt, so a cached file changed since
   * download is not handed to the installer.
   */
  public void install(int version) {
    JSONObject current = release;
    if (current == null || current.optInt("versionCode") != version || !busy.compareAndSet(false, true)) return;
    new Thread(() -> {
      try {
        File file = target(current);
        verify(file, current);
        // User state must be saved before the installer opens; if saving fails, the status stays
        // "ready" so the user can try again.
        if (!UserStateStore.flush(activity))
          { send("ready", "تعذر حفظ بياناتك قبل التثبيت. وفر مساحة ثم حاول مجددًا. (DATA_SAVE)"); return; }
        activity.runOnUiThread(() -> {
          try {
            // Skips the install when the activity is closing, because starting a new screen from
            // it would be pointless.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
              // Stored before the settings screen opens, so `permissionResult` knows which version
              // to retry.
              pendingInstall = version;
              send("permission", "اسمح لهذا التطبيق بتثبيت التحديث، ثم ارجع إليه.");
              activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION_REQUEST);
              return;
            }
            pendingInstall = 0;
            // The file name from `target()` is served through this content authority, and the read
            // grant lets the installer open it.
            Uri uri = Uri.parse("content://org.quavara.app.updates/" + file.getName());
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("تحديث القرآن العظيم", uri));
            activity.startActivity(intent);
            send("ready", "أكمل التثبيت من نافذة أندرويد.");
          } catch (Exception error) {
            send("ready", "تعذر فتح مثبت أندرويد. حاول مجددًا.");
          }
        });
      } catch (Exception error) {
        failure(error, "verify");
      } finally {
        busy.set(false);
      }
    }, "app-update-install").start();
  }

  /**
   * Reads and clears the pending version, so calling it again does nothing. When permission is now
   * granted, it restarts `install`, which verifies the file again.
   */
  public void permissionResult() {
    int version = pendingInstall;
    pendingInstall = 0;
    if (version > 0) {
      if (activity.getPackageManager().canRequestPackageInstalls()) {
        install(version);
      }
      else send("ready", "لم يُمنح إذن تثبيت التحديث. يمكنك المحاولة لاحقًا.");
    }
  }
}

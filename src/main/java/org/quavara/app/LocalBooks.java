/*
 * Keeps a library of imported PDF books. Each book's file lives in the app-private
 * "personal-books" directory, while its JSON record and last-read page live in the "local-books"
 * preferences under "book-<id>" and "page-<id>" keys. importPdf copies a content URI to a temp
 * file and checks that it opens as a PDF; then, under the class lock, it renames the file into
 * place and commits the record. list, page, savePage and delete all read through metadata, which
 * validates the stored record. Failures carry a code that message turns into user-facing text.
 */
package org.quavara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalBooks {
  /**
   * 200 MiB is 209,715,200 bytes. It is checked against the size the provider reports and again as
   * the copy limit, because the reported size may be missing.
   */
  static final long MAX_BOOK_BYTES = 200L * 1024L * 1024L;
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("local-books", Context.MODE_PRIVATE);
  }
  private static File directory(Context context) throws IOException {
    File directory = new File(context.getFilesDir(), "personal-books");
    // A failed mkdirs is only an error if the directory still does not exist, so an existing
    // directory is reused.
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new LocalBookFiles.Failure("STORAGE");
    return directory;
  }
  public static File file(Context context, String id) throws IOException {
    return LocalBookFiles.file(directory(context), id);
  }
  private static String key(String id) throws IOException {
    // Rejecting a bad id here means every key built by this method is for an id that
    // LocalBookFiles accepts.
    if (!LocalBookFiles.validId(id)) throw new LocalBookFiles.Failure("ID");
    return "book-" + id;
  }
  public static JSONObject metadata(Context context, String id) throws Exception {
    String text = prefs(context).getString(key(id), null);
    if (text == null) throw new FileNotFoundException("Book not found");
    JSONObject book = new JSONObject(text);
    // A record whose stored id disagrees with its key, or that has no pages, is reported as
    // corrupt rather than missing.
    if (!id.equals(book.getString("id")) || book.getInt("pages") < 1)
      throw new IOException("Invalid book metadata");
    return book;
  }
  public static int page(Context context, String id) throws Exception {
    int pages = metadata(context, id).getInt("pages");
    int saved = prefs(context).getInt("page-" + id, 1);
    // Clamps the saved page to 1..pages. For example, saved 40 with 30 pages gives 30, and no
    // saved value gives 1.
    return Math.max(1, Math.min(pages, saved));
  }
  public static synchronized void savePage(Context context, String id, int page) throws Exception {
    JSONObject book = metadata(context, id);
    // An out-of-range page is dropped silently. apply writes asynchronously, so this call can
    // return before the page is stored.
    if (page >= 1 && page <= book.getInt("pages"))
      prefs(context).edit().putInt("page-" + id, page).apply();
  }
  public static JSONArray list(Context context) throws Exception {
    List<JSONObject> books = new ArrayList<>();
    for (String key : prefs(context).getAll().keySet())
      if (key.startsWith("book-")) {
        // 5 is the length of "book-"; "page-" keys fail the prefix test.
        String id = key.substring(5);
        // One corrupt record makes metadata throw, which aborts the whole listing.
        JSONObject book = metadata(context, id);
        book.put("lastPage", page(context, id))
            .put("available", file(context, id).isFile());
        books.add(book);
      }
    // Sorts newest first because b is compared before a. A record without addedAt counts as 0 and
    // sorts last.
    Collections.sort(
        books,
        (a, b) ->
            Long.compare(
                b.optLong("addedAt"),
                a.optLong("addedAt")));
    JSONArray array = new JSONArray();
    for (JSONObject book : books) array.put(book);
    return array;
  }
  public static JSONObject importPdf(Context context, Uri uri) throws Exception {
    if (uri == null || !"content".equals(uri.getScheme()))
      throw new LocalBookFiles.Failure("READ");
    String label = "";
    long expected = -1L;
    // The name and size lookup is best effort. If the query fails, label stays empty and expected
    // stays -1, so the size checks below are skipped and only the copy limit bounds the file.
    try (Cursor cursor = context.getContentResolver().query(
        uri,
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
        null,
        null,
        null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int size = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (name >= 0 && !cursor.isNull(name)) label = cursor.getString(name);
        if (size >= 0 && !cursor.isNull(size)) expected = cursor.getLong(size);
      }
    } catch (Exception ignored) {}
    if (expected > MAX_BOOK_BYTES) throw new LocalBookFiles.Failure("TOO_LARGE");
    File directory = directory(context);
    // Requires the reported size plus 8 MiB of headroom; a 50 MiB file needs 58 MiB available.
    if (expected > 0L
        && new StatFs(directory.getAbsolutePath()).getAvailableBytes() < expected + 8L * 1024L * 1024L)
      throw new LocalBookFiles.Failure("STORAGE");
    // The temp file is created in the target's own directory, so the later renameTo moves it
    // within that directory.
    File temp = File.createTempFile("import-", ".tmp", directory);
    // The temporary copy is removed on every path unless it was renamed into place.
    try {
      String id;
      long bytes;
      try (InputStream input = context.getContentResolver().openInputStream(uri);
          FileOutputStream output = new FileOutputStream(temp)) {
        LocalBookFiles.Copy copied =
            LocalBookFiles.copy(input, output, MAX_BOOK_BYTES);
        id = copied.id;
        bytes = copied.bytes;
        // sync flushes the copy to storage before it is reopened for parsing and renamed.
        output.getFD().sync();
      }
      int pages;
      try {
        ParcelFileDescriptor descriptor =
            ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
        // Opening the renderer and the first page proves the copy parses as a PDF with a non-empty
        // first page. The descriptor closes along with the renderer.
        try (descriptor;
            PdfRenderer renderer = new PdfRenderer(descriptor)) {
          pages = renderer.getPageCount();
          if (pages < 1) throw new LocalBookFiles.Failure("PDF");
          try (PdfRenderer.Page page = renderer.openPage(0)) {
            if (page.getWidth() < 1 || page.getHeight() < 1)
              throw new LocalBookFiles.Failure("PDF");
          }
        }
      } catch (SecurityException error) {
        // PdfRenderer throws SecurityException for password-protected documents, so that case is
        // reported as PASSWORD.
        throw new LocalBookFiles.Failure("PASSWORD", error);
      } catch (LocalBookFiles.Failure error) {
        // Failures raised inside the block keep their own code instead of being rewrapped as PDF.
        throw error;
      } catch (Exception error) {
        throw new LocalBookFiles.Failure("PDF", error);
      }
      // Holding the class lock serialises the duplicate check, rename and record write with delete
      // and savePage, which lock the same monitor.
      synchronized (LocalBooks.class) {
        File target = file(context, id);
        // A duplicate is reported only when both the record and the file exist. A file without a
        // record, or a record without a file, is overwritten by this import.
        if (prefs(context).contains(key(id)) && target.isFile())
          return new JSONObject().put("duplicate", true).put("id", id);
        if (target.exists() && !target.delete())
          throw new LocalBookFiles.Failure("STORAGE");
        if (!temp.renameTo(target))
          throw new LocalBookFiles.Failure("STORAGE");
        JSONObject book = new JSONObject()
            .put("id", id)
            .put("title", LocalBookFiles.title(label))
            .put("format", "pdf")
            .put("bytes", bytes)
            .put("pages", pages)
            .put("addedAt", System.currentTimeMillis());
        // commit is synchronous, so a failed write is detected here and undone by deleting the
        // renamed file.
        if (!prefs(context).edit().putString(key(id), book.toString()).commit()) {
          target.delete();
          throw new LocalBookFiles.Failure("STORAGE");
        }
        return new JSONObject().put("duplicate", false).put("id", id);
      }
    } finally {
      // After a successful rename, temp no longer exists. Only copies that never reached their
      // target, including duplicates, are deleted.
      if (temp.exists()) temp.delete();
    }
  }
  public static synchronized void delete(Context context, String id) throws Exception {
    JSONObject book = metadata(context, id);
    File target = file(context, id);
    // The record and page are read first so they can be written back if the file cannot be
    // deleted.
    int page = page(context, id);
    // Preferences are cleared before the file is removed. If the file deletion then fails, the old
    // record and page are restored, so the book stays listed.
    if (!prefs(context).edit().remove(key(id)).remove("page-" + id).commit())
      throw new LocalBookFiles.Failure("STORAGE");
    if (target.exists() && !target.delete()) {
      prefs(context)
          .edit()
          .putString(key(id), book.toString())
          .putInt("page-" + id, page)
          .commit();
      throw new LocalBookFiles.Failure("STORAGE");
    }
  }
  public static String message(Exception error) {
    // Any exception other than a Failure is treated as READ. NOT_PDF and PDF share one text, and
    // any unrecognised code falls through to the last text.
    String code = error instanceof LocalBookFiles.Failure
        ? ((LocalBookFiles.Failure) error).code
        : "READ";
    return code.equals("TOO_LARGE")
        ? "الحد الأقصى للكتاب 200 ميغابايت. اختر ملفًا أصغر."
        : code.equals("STORAGE")
        ? "تعذر حفظ الكتاب أو تعديل المكتبة. تحقق من مساحة الهاتف ثم حاول مجددًا."
        : code.equals("PASSWORD")
        ? "هذا الكتاب محمي بكلمة مرور. أضف نسخة PDF يمكن فتحها دون كلمة مرور."
        : code.equals("NOT_PDF") || code.equals("PDF")
        ? "تعذر قراءة الملف ككتاب PDF صالح. جرّب فتحه من ملفات الهاتف أو اختر نسخة أخرى."
        : "تعذر الوصول إلى الكتاب. اختر ملف PDF محفوظًا على جهازك وحاول مجددًا.";
  }
}

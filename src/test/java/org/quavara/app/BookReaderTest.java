/*
 * Drives BookReaderActivity through the page bridge. Each test opens the reader from the intent
 * that openBook starts and waits, by polling the main looper, until the page label shows and the
 * "جارٍ" loading view is hidden. The tests cover the bundled book (a cached copy replaced, paging,
 * a jump dialog, a resumed position), an imported library book with its own saved page, and a
 * missing library book.
 */
package org.quavara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {
    /**
     * A minimal PDF with a page tree of Count 2 and two Page objects; the reader shows it as "1 /
     * 2". ISO_8859_1 maps each character to one byte.
     */
    static final byte[] PDF = ("%PDF-1.4\n1 0 obj <</Type /Pages /Count 2>> endobj\n"
            + "2 0 obj <</Type /Page>> endobj\n3 0 obj <</Type /Page>> endobj\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);

    /**
     * JUnit makes a new instance for each test, so every test starts its own MainActivity.
     */
    private final MainActivity main = App.start();

    /** Opens the reader that the page's bridge starts, and waits until it shows the given label. */
    private BookReaderActivity open(String id, int page, boolean dark, String label) throws Exception {
        App.bridge(main).openBook(id, page, dark);
        Intent started = shadowOf(main).getNextStartedActivity();
        BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class, started).setup().get();
        View root = reader.findViewById(android.R.id.content);
        // Waiting for the label alone is not enough, because the reader may still be rendering
        // while the loading view is visible.
        App.until(() -> App.find(root, label) != null && App.find(root, "جارٍ").getVisibility() == View.GONE);
        return reader;
    }

    private static void click(Activity reader, String text) throws Exception {
        App.find(reader.findViewById(android.R.id.content), text).performClick();
    }

    /** The bundled book: a wrong-sized cached copy is replaced; pages turn, jump, and the position resumes. */
    @Test public void bundledBookTurnsJumpsAndResumes() throws Exception {
        // A short file under the bundled book's cache name; the length check after opening shows
        // that the reader replaced it.
        File cached = new File(main.getCacheDir(), "great-muslims-original.pdf");
        try (FileOutputStream out = new FileOutputStream(cached)) { out.write(PDF); }
        BookReaderActivity reader = open("", 2, true, "2 / 3");
        assertEquals(12_576_621L, cached.length());
        click(reader, "التالي");
        View root = reader.findViewById(android.R.id.content);
        App.until(() -> App.find(root, "3 / 3") != null && App.find(root, "جارٍ").getVisibility() == View.GONE);
        // On the last page the next button is disabled.
        assertFalse(App.find(root, "التالي").isEnabled());
        // Tapping the page label opens the page-number dialog.
        click(reader, "3 / 3");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The field is found by its prefilled current page, "3".
        EditText field = (EditText) App.find(dialog.getWindow().getDecorView(), "3");
        field.setText("9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 9 is outside 1 to 3, so the field shows the range error and the jump does not happen.
        assertEquals("أدخل رقمًا من 1 إلى 3", field.getError().toString());
        field.setText("1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.until(() -> App.find(root, "1 / 3") != null && App.find(root, "جارٍ").getVisibility() == View.GONE);
        reader.finish();
        // Page 0 resumes at the saved page, which the jump above set to 1.
        open("", 0, false, "1 / 3");
    }

    /** The library: a PDF picked in the document picker is imported, listed, read with its own position, and deleted. */
    @Test public void importedBookIsListedReadAndDeleted() throws Exception {
        App.bridge(main).importBook();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = Uri.parse("content://picker/book.pdf");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PDF));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        String js = App.page(main, "onBookImported(");
        // The result sits inside a quoted JavaScript string, so its quotes appear escaped in the
        // evaluated call.
        assertTrue(js, js.contains("duplicate\\\":false"));
        String id = new JSONArray(App.bridge(main).listBooks()).getJSONObject(0).getString("id");
        BookReaderActivity reader = open(id, 1, false, "1 / 2");
        click(reader, "التالي");
        // Polls the stored position until turning the page has saved 2, so that the reopen below
        // resumes there.
        App.until(() -> { try { return LocalBooks.page(main, id) == 2; } catch (Exception e) { return false; } });
        reader.finish();
        open(id, 1, false, "2 / 2");
        assertEquals("تم", App.bridge(main).deleteBook(id));
        assertEquals("[]", App.bridge(main).listBooks());
    }

    /** A missing library book closes the reader with the code's own message. */
    @Test public void missingBookClosesWithMessage() {
        // An id that no import produced, so the reader cannot find the book in the library.
        App.bridge(main).openBook("0".repeat(64), 1, false);
        BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(reader.isFinishing());
        assertEquals("تعذر فتح الكتاب من المكتبة.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Stand-in for Android's PDF renderer (PdfProcessor behind PdfRenderer, native pdfium on a
 * device), which Robolectric cannot run: a Robolectric shadow that counts the document's pages
 * and hands back blank A4 pages. Enabled for runs and tests by src/test/resources/robolectric.properties.
 */
package org.quavara.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfProcessor.class)
public final class ShadowPdfProcessor {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private int pages = -1;

    @Implementation
    protected void create(ParcelFileDescriptor descriptor, LoadParams params) throws IOException {
        // The stream is left open: closing it would close the caller's descriptor.
        String text = new String(new FileInputStream(descriptor.getFileDescriptor()).readAllBytes(),
            StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        if (text.contains("/Encrypt")) throw new SecurityException("password required or incorrect password");
        int count = 0;
        for (Matcher m = PAGE.matcher(text); m.find(); ) count++;
        pages = count;
    }

    @Implementation protected int getNumPages() { return pages; }
    @Implementation protected int getPageWidth(int page) { return 595; }
    @Implementation protected int getPageHeight(int page) { return 842; }
    @Implementation protected void retainPage(int page) { }
    @Implementation protected void releasePage(int page) { }
    @Implementation protected void ensurePdfDestroyed() { pages = -1; }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean form) { }
}

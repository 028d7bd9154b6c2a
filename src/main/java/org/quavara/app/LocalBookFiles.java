/*
 * Helpers for importing PDF books into app storage. copy streams a book to an output while
 * enforcing a size limit, looking for a PDF signature and hashing it with SHA-256. Its hex digest
 * becomes the id that file() turns into "<id>.pdf" directly inside a storage directory. title
 * cleans a display name, and renderSize picks bitmap dimensions for a page. Problems are reported
 * as Failure exceptions that carry a short code: ID, READ, TOO_LARGE, STORAGE or NOT_PDF.
 */
package org.quavara.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class LocalBookFiles {
    /**
     * 200 MiB, that is 209,715,200 bytes, the largest limit copy accepts.
     */
    public static final long MAX_BYTES = 200L * 1024L * 1024L;

    private LocalBookFiles() {}

    /**
     * Exactly 64 lowercase hex characters, the shape of the digest that copy returns.
     */
    public static boolean validId(String id) {
        return id != null && id.matches("[a-f0-9]{64}");
    }

    /** Returns only canonical children of the supplied directory. */
    public static File file(File directory, String id) throws IOException {
        if (!validId(id)) throw new Failure("ID");
        // Both paths are made canonical, with symlinks resolved, so the parent comparison checks
        // the real location of the file.
        File parent = directory.getCanonicalFile();
        File result = new File(parent, id + ".pdf").getCanonicalFile();
        if (!parent.equals(result.getParentFile())) throw new Failure("ID");
        return result;
    }

    /**
     * Control characters and the bidi embedding, override and isolate marks are removed, then a
     * trailing ".pdf" in any case. For example, "  Tafsir.PDF\n" becomes "Tafsir". Text is cut at
     * 160 code points so a surrogate pair is never split, and empty input gets an Arabic default
     * title.
     */
    public static String title(String value) {
        String cleaned = value == null ? "" : value.replaceAll(
                "[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", "").trim();
        cleaned = cleaned.replaceFirst("(?i)\\.pdf$", "").trim();
        if (cleaned.codePointCount(0, cleaned.length()) > 160) {
            cleaned = cleaned.substring(0, cleaned.offsetByCodePoints(0, 160));
        }
        return cleaned.isEmpty() ? "كتاب بدون عنوان" : cleaned;
    }

    public static final class Copy {
        public final long bytes;
        public final String id;
        private Copy(long bytes, String id) { this.bytes = bytes; this.id = id; }
    }

    /**
     * code repeats the message so callers can branch on it without parsing text.
     */
    public static final class Failure extends IOException {
        public final String code;
        public Failure(String code) { super(code); this.code = code; }
        public Failure(String code, Exception cause) { super(code, cause); this.code = code; }
    }

    /**
     * Bytes are written to output before the size and PDF checks finish, so on any Failure the
     * output already holds partial data. max must lie between 8 and MAX_BYTES.
     */
    public static Copy copy(InputStream input, OutputStream output,
                            long max) throws IOException {
        if (input == null || output == null) throw new Failure("READ");
        if (max < 8 || max > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid book size limit");
        }
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (Exception e) { throw new IOException(e); }
        byte[] buffer = new byte[64 * 1024], header = new byte[1024];
        long total = 0;
        int headerLength = 0;
        while (true) {
            int read;
            try { read = input.read(buffer); }
            catch (IOException e) { throw new Failure("READ", e); }
            if (read < 0) break;
            // A zero-length read carries no data and is retried.
            if (read == 0) continue;
            total += read;
            if (total > max) throw new Failure("TOO_LARGE");
            // Collects only the first 1024 bytes. A first read of 64 KiB copies 1024 of them, and
            // after that headerCopy is 0.
            int headerCopy = Math.min(read, header.length - headerLength);
            if (headerCopy > 0) {
                System.arraycopy(buffer, 0, header, headerLength, headerCopy);
                headerLength += headerCopy;
            }
            digest.update(buffer, 0, read);
            try { output.write(buffer, 0, read); }
            catch (IOException e) { throw new Failure("STORAGE", e); }
        }
        // ISO-8859-1 maps every byte to one character, so the signature "%PDF-" is found at any
        // offset within the header.
        String prefix = new String(header, 0, headerLength,
                StandardCharsets.ISO_8859_1);
        if (total < 8 || !prefix.contains("%PDF-")) {
            throw new Failure("NOT_PDF");
        }
        try { output.flush(); } catch (IOException e) { throw new Failure("STORAGE", e); }
        StringBuilder id = new StringBuilder();
        // Two hex digits per byte of the 32-byte digest give the 64-character id that validId
        // accepts.
        for (byte b : digest.digest()) id.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return new Copy(total, id.toString());
    }

    /**
     * maxEdge limits only the width, while each axis is capped at 4096 and the area at 4,000,000
     * pixels. For a 595×842 page with maxEdge 2000, the candidate scales are 3.36, 6.88, 4.86 and
     * 2.83. The smallest, 2.83, gives 1681×2379, which is just under 4,000,000 pixels.
     */
    public static int[] renderSize(int pageWidth, int pageHeight, int maxEdge) {
        if (pageWidth < 1 || pageHeight < 1 || maxEdge < 1) {
            throw new IllegalArgumentException("Invalid page dimensions");
        }
        final double maxPixels = 4_000_000d, maxAxis = 4096d;
        double scale = maxEdge / (double) pageWidth;
        scale = Math.min(scale, maxAxis / pageWidth);
        scale = Math.min(scale, maxAxis / pageHeight);
        scale = Math.min(scale, Math.sqrt(maxPixels / ((double) pageWidth * pageHeight)));
        return new int[]{Math.max(1, (int) Math.floor(pageWidth * scale)),
                Math.max(1, (int) Math.floor(pageHeight * scale))};
    }
}

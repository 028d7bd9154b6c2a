/*
 * Pins the pure rules behind app updates, location prompts, tasbih and khatma reminders, calendar
 * reminders and imported PDF books by calling static policy methods with inputs at each bound and
 * just past it. Most refusals are read through failure, which turns an outcome into a short
 * string: null for success, the code of an UpdateTransfer or LocalBookFiles failure, or the simple
 * name of any other exception. Expected digests are computed here with SHA-256 and hex, so they
 * never come from the code under test.
 */
package org.quavara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The rules that the update, location, reminder and book jobs rest on. */
public class RulesTest {
    /**
     * The one channel address accepted here; each refused variant in
     * releaseChannelAndSiblingAddresses differs from it in a single part.
     */
    static final String CHANNEL = "https://quran-azeem.pages.dev/latest.json";

    /**
     * Runs the lambda and names how it ended, so an assertion can compare a refusal with a plain
     * string. The two Failure catches come before Throwable so that their codes, such as SIZE or
     * HASH, are returned instead of a class name; a run that throws nothing yields null.
     */
    static String failure(ThrowingRunnable run) {
        try { run.run(); return null; }
        catch (UpdateTransfer.Failure error) { return error.code; }
        catch (LocalBookFiles.Failure error) { return error.code; }
        catch (Throwable error) { return error.getClass().getSimpleName(); }
    }

    static byte[] sha256(byte[] bytes) throws Exception { return MessageDigest.getInstance("SHA-256").digest(bytes); }

    /**
     * Lowercase hex, two characters per byte; the 0xff mask widens each byte to 0–255, so the byte
     * -1 prints as ff rather than the sign-extended ffffffff.
     */
    static String hex(byte[] digest) {
        StringBuilder text = new StringBuilder();
        for (byte b : digest) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    /**
     * ReleasePolicy.channel parses the feed address, and apk and downloadPage resolve names beside
     * latest.json on the same host.
     */
    @Test public void releaseChannelAndSiblingAddresses() throws Exception {
        URI channel = ReleasePolicy.channel(CHANNEL);
        assertEquals("https://quran-azeem.pages.dev/Al-Quran-Al-Azeem-1.0.1.apk", ReleasePolicy.apk(channel, "Al-Quran-Al-Azeem-1.0.1.apk").toString());
        assertEquals("https://quran-azeem.pages.dev/download-1.0.1.html", ReleasePolicy.downloadPage(channel, "1.0.1").toString());
        // Each refused address changes one thing: plain http, an explicit port 8443, a subdomain,
        // a host that only begins with the channel host, a user part, a query, or an extra path
        // segment.
        for (String refused : new String[] {"http://quran-azeem.pages.dev/latest.json", "https://quran-azeem.pages.dev:8443/latest.json",
                "https://a.quran-azeem.pages.dev/latest.json", "https://quran-azeem.pages.dev.example.com/latest.json",
                "https://user@quran-azeem.pages.dev/latest.json", "https://quran-azeem.pages.dev/latest.json?v=2", "https://quran-azeem.pages.dev/a/latest.json"})
            assertEquals(refused, "IllegalArgumentException", failure(() -> ReleasePolicy.channel(refused)));
        // A name that climbs out of the channel directory, an archive resolved against a channel
        // on another host, and a two-part version are each refused as arguments.
        assertEquals("IllegalArgumentException", failure(() -> ReleasePolicy.apk(channel, "../Al-Quran-Al-Azeem-1.0.1.apk")));
        assertEquals("IllegalArgumentException", failure(() -> ReleasePolicy.apk(URI.create("https://evil.example/latest.json"), "Al-Quran-Al-Azeem-1.0.1.apk")));
        assertEquals("IllegalArgumentException", failure(() -> ReleasePolicy.downloadPage(channel, "1.0")));
    }

    /**
     * Arguments are package name, version code, version name, size in bytes, hex digest and
     * minimum SDK.
     */
    @Test public void releaseMetadataBounds() {
        // A well-formed digest: 64 lowercase hex characters, the length of a SHA-256 value.
        String digest = "ab".repeat(32);
        // The lower bounds that pass are 1024 bytes and minimum SDK 26; the next line passes the
        // upper ones: version code Integer.MAX_VALUE, size MAX_APK_BYTES and SDK 100.
        assertNull(failure(() -> ReleasePolicy.metadata("org.quavara.app", 2, "1.0.1", 1024, digest, 26)));
        assertNull(failure(() -> ReleasePolicy.metadata("org.quavara.app", Integer.MAX_VALUE, "1.0.1", ReleasePolicy.MAX_APK_BYTES, digest, 100)));
        // Each refusal moves one argument past a bound: another package, version code 0 or
        // Integer.MAX_VALUE + 1 (a long, so it does not wrap), a two-part name, 1023 bytes, one
        // byte over MAX_APK_BYTES, an uppercase digest, or minimum SDK 25.
        for (ThrowingRunnable refused : new ThrowingRunnable[] {
                () -> ReleasePolicy.metadata("org.other.app", 2, "1.0.1", 2048, digest, 26),
                () -> ReleasePolicy.metadata("org.quavara.app", 0, "1.0.1", 2048, digest, 26),
                () -> ReleasePolicy.metadata("org.quavara.app", Integer.MAX_VALUE + 1L, "1.0.1", 2048, digest, 26),
                () -> ReleasePolicy.metadata("org.quavara.app", 2, "1.0", 2048, digest, 26),
                () -> ReleasePolicy.metadata("org.quavara.app", 2, "1.0.1", 1023, digest, 26),
                () -> ReleasePolicy.metadata("org.quavara.app", 2, "1.0.1", ReleasePolicy.MAX_APK_BYTES + 1L, digest, 26),
                () -> ReleasePolicy.metadata("org.quavara.app", 2, "1.0.1", 2048, digest.toUpperCase(), 26),
                () -> ReleasePolicy.metadata("org.quavara.app", 2, "1.0.1", 2048, digest, 25)})
            assertEquals("IllegalArgumentException", failure(refused));
    }

    /** Each identity check in its order, and signer sets compared as multisets. */
    @Test public void archiveIdentity() {
        // a.clone() on the next line holds equal bytes in a new array, so signers match by
        // content, not by reference.
        byte[] a = {1, 2}, b = {3, 4};
        byte[][] one = {a};
        // Arguments: package, two version codes that must agree, the installed code, two names
        // that must agree, two minimum SDKs that must agree, the device SDK, then installed and
        // archive signers.
        assertNull(ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "1.0.1", "1.0.1", 26, 26, 35, one, new byte[][] {a.clone()}));
        // Each following case breaks one check while passing those before it; both names are the
        // same "x" so VERSION_NAME never trips first.
        assertEquals("PACKAGE", ReleasePolicy.identityProblem("org.other", 2, 2, 1, "x", "x", 26, 26, 35, one, one));
        assertEquals("VERSION_CODE", ReleasePolicy.identityProblem("org.quavara.app", 3, 2, 1, "x", "x", 26, 26, 35, one, one));
        // Version code 2 over an installed 2 is NOT_NEWER: the update must be strictly newer.
        assertEquals("NOT_NEWER", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 2, "x", "x", 26, 26, 35, one, one));
        assertEquals("VERSION_NAME", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "1.0.1", "1.0.2", 26, 26, 35, one, one));
        assertEquals("MIN_SDK", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 27, 26, 35, one, one));
        // The minimum SDKs agree at 36, but the device reports 35, so the archive cannot run here.
        assertEquals("DEVICE_SDK", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 36, 36, 35, one, one));
        // An empty installed signer list and a null archive list each get their own code before
        // any comparison.
        assertEquals("INSTALLED_CERT", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 26, 26, 35, new byte[0][], one));
        assertEquals("ARCHIVE_CERT", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 26, 26, 35, one, null));
        assertEquals("SIGNATURE", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 26, 26, 35, one, new byte[][] {b}));
        // Compared as multisets: one signer against two fails on the count, a twice against a and
        // b fails although both hold a, and a,b against b,a passes because order is ignored.
        assertEquals("SIGNATURE", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 26, 26, 35, one, new byte[][] {a, b}));
        assertEquals("SIGNATURE", ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 26, 26, 35, new byte[][] {a, a}, new byte[][] {a, b}));
        assertNull(ReleasePolicy.identityProblem("org.quavara.app", 2, 2, 1, "x", "x", 26, 26, 35, new byte[][] {a, b}, new byte[][] {b, a}));
        // acceptableArchive answers the same checks as a boolean, with no names or device SDK; a
        // minimum SDK of 27 against 26 still makes it false.
        assertTrue(ReleasePolicy.acceptableArchive("org.quavara.app", 2, 2, 1, 26, 26, one, one));
        assertFalse(ReleasePolicy.acceptableArchive("org.quavara.app", 2, 2, 1, 27, 26, one, one));
    }

    @Test public void digestAndTransfer() throws Exception {
        // 70,000 bytes with nonzero first and last bytes, so dropping or zeroing either end shows
        // up in the array comparison.
        byte[] apk = new byte[70_000];
        apk[0] = 'P'; apk[69_999] = -1;
        byte[] digest = sha256(apk);
        String expected = hex(digest);
        // digestMatches compares raw digest bytes with lowercase hex text: uppercase hex, one
        // changed first character, or a 31-byte digest all fail.
        assertTrue(ReleasePolicy.digestMatches(digest, expected));
        assertFalse(ReleasePolicy.digestMatches(digest, expected.toUpperCase()));
        assertFalse(ReleasePolicy.digestMatches(digest, (expected.charAt(0) == '0' ? "1" : "0") + expected.substring(1)));
        assertFalse(ReleasePolicy.digestMatches(new byte[31], expected));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> progress = new ArrayList<>();
        // The third argument is the expected length; progress collects percentages, and its last
        // value must be 100.
        UpdateTransfer.copy(new ByteArrayInputStream(apk), out, apk.length, progress::add);
        assertArrayEquals(apk, out.toByteArray());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        ByteArrayOutputStream bounded = new ByteArrayOutputStream();
        // An expected length of 2000 against a 70,000-byte stream fails with SIZE, and the empty
        // output shows that here nothing was written before the refusal.
        assertEquals("SIZE", failure(() -> UpdateTransfer.copy(new ByteArrayInputStream(apk), bounded, 2000, null)));
        assertEquals(0, bounded.size());
        // A stream one byte shorter than announced also fails with SIZE, and so does an announced
        // 1023 bytes, below the 1024-byte floor that metadata keeps too.
        assertEquals("SIZE", failure(() -> UpdateTransfer.copy(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), apk.length + 1, null)));
        assertEquals("SIZE", failure(() -> UpdateTransfer.copy(new ByteArrayInputStream(apk), new ByteArrayOutputStream(), 1023, null)));
        // Failures are told apart by side: an IOException while reading becomes NETWORK, one while
        // writing becomes STORAGE.
        InputStream broken = new InputStream() { @Override public int read() throws IOException { throw new IOException("reset"); } };
        assertEquals("NETWORK", failure(() -> UpdateTransfer.copy(broken, new ByteArrayOutputStream(), 2048, null)));
        OutputStream full = new OutputStream() { @Override public void write(int b) throws IOException { throw new IOException("full"); } };
        assertEquals("STORAGE", failure(() -> UpdateTransfer.copy(new ByteArrayInputStream(apk), full, apk.length, null)));

        File directory = Files.createTempDirectory("update").toFile();
        // The pending file is named from the version code; code 0 is refused.
        File pending = UpdateTransfer.pending(directory, 2);
        assertEquals("pending-update-2.apk", pending.getName());
        assertEquals("IllegalArgumentException", failure(() -> UpdateTransfer.pending(directory, 0)));
        Files.write(pending.toPath(), apk);
        // verifyBytes rereads the file: the right length and hash pass, a length one short fails
        // with SIZE, and a well-formed but wrong digest fails with HASH.
        assertNull(failure(() -> UpdateTransfer.verifyBytes(pending, apk.length, expected)));
        assertEquals("SIZE", failure(() -> UpdateTransfer.verifyBytes(pending, apk.length - 1, expected)));
        assertEquals("HASH", failure(() -> UpdateTransfer.verifyBytes(pending, apk.length, "ab".repeat(32))));
    }

    @Test public void locationPromptAndFreshness() {
        // In these cases shouldAsk is true only when the first and third flags are clear and the
        // fourth is set; the second flag does not change the answer.
        assertTrue(LocationPolicy.shouldAsk(false, false, false, true));
        assertTrue(LocationPolicy.shouldAsk(false, true, false, true));
        assertFalse(LocationPolicy.shouldAsk(true, true, false, true));
        assertFalse(LocationPolicy.shouldAsk(false, false, true, true));
        assertFalse(LocationPolicy.shouldAsk(false, false, false, false));
        // Times are nanoseconds: 120,000,000,000 ns is two minutes.
        long now = 500_000_000_000L, twoMinutes = 120_000_000_000L;
        // A fix exactly two minutes old is still fresh and one nanosecond older is not; a time
        // after now and a time of 0 are not fresh either.
        assertTrue(LocationPolicy.fresh(now, now - twoMinutes));
        assertFalse(LocationPolicy.fresh(now, now - twoMinutes - 1));
        assertFalse(LocationPolicy.fresh(now, now + 1));
        assertFalse(LocationPolicy.fresh(now, 0));
    }

    @Test public void tasbihClock() {
        long now = 1_000_000;
        // Not active with the first flag set at count 33 of 33, nor with the flag clear at count
        // 0.
        assertFalse(TasbihClock.active(true, 33, 33));
        assertFalse(TasbihClock.active(false, 0, 33));
        // Times are milliseconds and intervals minutes: 15 minutes gives now + 900,000.
        assertEquals(now + 900_000, TasbihClock.next(now, 15, true, false, 0, 0));
        // When the last three arguments show a time of 777 already set for the same 15-minute
        // interval, that time is kept; a changed interval of 10 starts over at now + 600,000.
        assertEquals(777, TasbihClock.next(now, 15, true, true, 15, 777));
        assertEquals(now + 600_000, TasbihClock.next(now, 10, true, true, 15, 777));
        // With the third argument clear the result is 0.
        assertEquals(0, TasbihClock.next(now, 15, false, true, 15, 777));
        // 1441 minutes, one more than a day holds, is refused even with that flag clear.
        assertEquals("IllegalArgumentException", failure(() -> TasbihClock.next(now, 1441, false, false, 0, 0)));
        // After a delivery the next one is one interval later: 1 minute gives now + 60,000.
        assertEquals(now + 60_000, TasbihClock.afterDelivery(now, 1));
    }

    @Test public void khatmaClockSteps() {
        // next takes no zone argument, so the default zone is set to the one evening is built in.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
        ZoneId zone = ZoneId.of("Asia/Riyadh");
        long evening = LocalDateTime.of(2026, 12, 25, 20, 0).atZone(zone).toInstant().toEpochMilli(), minute = 60_000;
        long tomorrow = evening + 24 * 60 * minute;
        // With 20:00 asked: an hour before, the answer is 20:00; from 20:00 until 21:30 it is
        // 21:30; from 21:30 it is 23:00; from 23:00 it is 20:00 the next day.
        assertEquals(evening, KhatmaClock.next(evening - 60 * minute, 20, 0, false));
        assertEquals(evening + 90 * minute, KhatmaClock.next(evening, 20, 0, false));
        assertEquals(evening + 90 * minute, KhatmaClock.next(evening + 60 * minute, 20, 0, false));
        assertEquals(evening + 180 * minute, KhatmaClock.next(evening + 90 * minute, 20, 0, false));
        assertEquals(tomorrow, KhatmaClock.next(evening + 180 * minute, 20, 0, false));
        // With the last flag set, even a time before 20:00 moves to the next day's 20:00.
        assertEquals(tomorrow, KhatmaClock.next(evening - 60 * minute, 20, 0, true));
    }

    @Test public void calendarClockZonesAndWindows() {
        // Noon in Riyadh, three hours ahead of UTC, is 09:00 UTC.
        assertEquals(LocalDateTime.of(2026, 12, 25, 9, 0).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli(),
                CalendarReminderClock.at("2026-12-25", "12:00", "Asia/Riyadh"));
        // The first 02:30 of the autumn overlap (summer time, +02:00), and no 02:30 in the spring gap.
        assertEquals(LocalDateTime.of(2026, 10, 25, 0, 30).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli(),
                CalendarReminderClock.at("2026-10-25", "02:30", "Europe/Berlin"));
        assertEquals("IllegalArgumentException", failure(() -> CalendarReminderClock.at("2026-03-29", "02:30", "Europe/Berlin")));
        // An hour of 24:00, a date in 1799 and an empty zone id are each refused.
        assertEquals("IllegalArgumentException", failure(() -> CalendarReminderClock.at("2026-12-25", "24:00", "Asia/Riyadh")));
        assertEquals("IllegalArgumentException", failure(() -> CalendarReminderClock.at("1799-12-25", "12:00", "Asia/Riyadh")));
        assertEquals("IllegalArgumentException", failure(() -> CalendarReminderClock.at("2026-12-25", "12:00", "")));
        // timely takes the due time, then now: up to exactly 86,400,000 ms (one day) late passes,
        // one millisecond more fails, and a time before the due time fails.
        assertTrue(CalendarReminderClock.timely(1000, 86_401_000));
        assertFalse(CalendarReminderClock.timely(1000, 86_401_001));
        assertFalse(CalendarReminderClock.timely(1000, 999));
        // pending is true with the first flag set and the second clear, and false once both are
        // set.
        assertTrue(CalendarReminderClock.pending(true, false));
        assertFalse(CalendarReminderClock.pending(true, true));
        assertTrue(CalendarReminderClock.deliveredAfterSync(5000, true, 5000, 0));
        assertFalse(CalendarReminderClock.deliveredAfterSync(5000, true, 9000, 8000));
        assertTrue(CalendarReminderClock.deliveredAfterSync(0, false, 9000, 9000));
    }

    @Test public void bookFilesCopyNamesAndSizes() throws Exception {
        // 113 bytes whose %PDF- header follows four junk bytes, encoded as ISO-8859-1 so each
        // character is one byte.
        byte[] pdf = ("junk%PDF-1.4\n" + "x".repeat(100)).getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument is the byte limit; the result gives the count and an id equal to the
        // lowercase SHA-256 hex of the content.
        LocalBookFiles.Copy copy = LocalBookFiles.copy(new ByteArrayInputStream(pdf), out, 1000);
        assertEquals(pdf.length, copy.bytes);
        assertEquals(hex(sha256(pdf)), copy.id);
        assertArrayEquals(pdf, out.toByteArray());
        // 113 bytes against a limit of 100 is TOO_LARGE; a header that starts only after 1024
        // bytes is NOT_PDF.
        assertEquals("TOO_LARGE", failure(() -> LocalBookFiles.copy(new ByteArrayInputStream(pdf), new ByteArrayOutputStream(), 100)));
        assertEquals("NOT_PDF", failure(() -> LocalBookFiles.copy(new ByteArrayInputStream(("x".repeat(1024) + "%PDF-").getBytes()), new ByteArrayOutputStream(), 5000)));
        assertEquals("IllegalArgumentException", failure(() -> LocalBookFiles.copy(new ByteArrayInputStream(pdf), out, LocalBookFiles.MAX_BYTES + 1)));

        File directory = Files.createTempDirectory("books").toFile();
        // An id maps to <id>.pdf inside the canonical form of the directory.
        assertEquals(new File(directory.getCanonicalFile(), copy.id + ".pdf"), LocalBookFiles.file(directory, copy.id));
        // Replacing the id's first three characters with ../ keeps its 64-character length but is
        // refused with ID.
        assertEquals("ID", failure(() -> LocalBookFiles.file(directory, "../" + copy.id.substring(3))));

        // title trims whitespace, drops the right-to-left override U+202E and removes a .PDF
        // ending in any case; a name that is only .pdf gets the fixed Arabic fallback title.
        assertEquals("Tafsir", LocalBookFiles.title("  \u202eTafsir.PDF\n"));
        assertEquals("كتاب بدون عنوان", LocalBookFiles.title(".pdf"));
        // 200 emoji of two UTF-16 units each make 400 units, cut to 320, which is 160 whole pairs.
        assertEquals(320, LocalBookFiles.title("\ud83d\udcd6".repeat(200)).length());
        // Arguments are page width, page height and requested width. 2000 yields 1681 by 2379,
        // both about 2.825 times the 595 by 842 page, so the aspect is kept but the requested
        // width is not reached; 600 yields 600 by 849, since 842 × 600 / 595 ≈ 849.1.
        assertArrayEquals(new int[] {1681, 2379}, LocalBookFiles.renderSize(595, 842, 2000));
        assertArrayEquals(new int[] {600, 849}, LocalBookFiles.renderSize(595, 842, 600));
        // A 10,000 by 1 page comes out 4096 by 1: the width is capped and the height stays 1
        // rather than 0.
        assertArrayEquals(new int[] {4096, 1}, LocalBookFiles.renderSize(10_000, 1, 10_000));
        // A zero page width is refused.
        assertEquals("IllegalArgumentException", failure(() -> LocalBookFiles.renderSize(0, 842, 600)));
    }
}

/*
 * Drives a full update through MainActivity under Robolectric. The bridge checks the release
 * channel, downloads the APK, and installs it by handing a content URI to the system installer;
 * each step's result is read back as the JSON the page receives. The installed package's signer is
 * set from target/stubs/release.der before the check, so the archive's signer comparison has a
 * matching installed set. A second test gives PackageSigners hand-built PackageInfo objects to pin
 * which signer list it reports at each SDK level.
 */
package org.quavara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the stand-in release channel (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** Check finds 1.0.1, download passes size, hash and identity, install hands the APK to the installer; a changed file is refused. */
    @Test public void checkDownloadInstall() throws Exception {
        MainActivity main = App.start();
        // The installed app's signer, as the device reports it: the stand-in's release key.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo("org.quavara.app").signatures =
                new Signature[] {new Signature(Files.readAllBytes(Paths.get("target/stubs/release.der")))};
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity.Bridge bridge = App.bridge(main);
        bridge.checkUpdate();
        JSONObject status = new JSONObject(App.argument(App.page(main, "available", "offline", "error")));
        assertEquals("available", status.getString("status"));
        assertEquals(2, status.getInt("versionCode"));

        // The version code passed here and to installUpdate is the one that the check reported.
        bridge.downloadUpdate(2);
        assertEquals("ready", new JSONObject(App.argument(App.page(main, "ready", "download-error"))).getString("status"));

        bridge.installUpdate(2);
        App.page(main, "أكمل التثبيت");
        Intent installer = shadowOf(main).getNextStartedActivity();
        // The installer gets a content URI under the app's updates authority, not a file path, and
        // the bytes served through it equal the cached updates/update-2.apk.
        assertEquals(Uri.parse("content://org.quavara.app.updates/update-2.apk"), installer.getData());
        File apk = new File(main.getCacheDir(), "updates/update-2.apk");
        try (InputStream served = main.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), served.readAllBytes());
        }

        // The cached file is altered in place after a good download; the next install then reports
        // HASH, so install rechecks the bytes instead of relying on the earlier download.
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) { file.seek(100); file.write(file.read() ^ 1); }
        bridge.installUpdate(2);
        assertTrue(App.argument(App.page(main, "download-error")).endsWith("(HASH)\"}"));
    }

    /** Signers as the package reports them: every signer of a multi-signed APK, the newest of a rotated key, else the old signatures. */
    @Test public void packageSigners() {
        Signature a = new Signature(new byte[] {1}), b = new Signature(new byte[] {2}), old = new Signature(new byte[] {3});
        // Below SDK 28 only GET_SIGNATURES is requested; from 28, where SigningInfo exists,
        // GET_SIGNING_CERTIFICATES is added.
        assertEquals(PackageManager.GET_SIGNATURES, PackageSigners.flags(27));
        assertEquals(PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES, PackageSigners.flags(28));
        PackageInfo info = new PackageInfo();
        info.signatures = new Signature[] {old};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {a, b});
        // On SDK 35 the current signers from SigningInfo are returned, both signers of a
        // two-signer APK; on 27 only the older signatures field is read.
        assertArrayEquals(new byte[][] {{1}, {2}}, PackageSigners.read(info, 35));
        assertArrayEquals(new byte[][] {{3}}, PackageSigners.read(info, 27));
        // With a rotated key, where b is current and the history is old then b, only the newest
        // signer b is reported.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {b});
        shadowOf(info.signingInfo).setPastSigningCertificates(new Signature[] {old, b});
        assertArrayEquals(new byte[][] {{2}}, PackageSigners.read(info, 35));
        info.signingInfo = null;
        // Without SigningInfo the signatures field is used; a null entry in it, or a null
        // PackageInfo, yields null rather than a partial list.
        info.signatures = new Signature[] {a, null};
        assertNull(PackageSigners.read(info, 35));
        assertNull(PackageSigners.read(null, 35));
    }
}

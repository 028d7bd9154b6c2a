/*
 * Turns a PackageInfo into raw certificate bytes for comparison. On API 28 and above it prefers
 * SigningInfo, otherwise it falls back to the deprecated signatures array. flags supplies the
 * matching PackageManager request flags for a given SDK level.
 */
package org.quavara.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/** Reads the signing certificates of a package. */
public final class PackageSigners {
  private PackageSigners() {}

  public static int flags(int sdk) {
    // GET_SIGNATURES is always requested, so the signatures fallback in read has data on older
    // SDKs or when signingInfo is absent.
    int flags = PackageManager.GET_SIGNATURES;
    if (sdk >= 28) flags |= PackageManager.GET_SIGNING_CERTIFICATES;
    return flags;
  }

  /**
   * Multi-signer results use every entry in the APK signing set. A single signer
   * with a certificate history yields only the last certificate of that history.
   * Otherwise a single APK contents signer is used, and without modern signing
   * data the method falls back to PackageInfo.signatures.
   */
  public static byte[][] read(PackageInfo info, int sdk) {
    if (info == null) return null;
    if (sdk >= 28 && info.signingInfo != null) {
      if (info.signingInfo.hasMultipleSigners())
        return bytes(info.signingInfo.getApkContentsSigners());
      Signature[] history = info.signingInfo.getSigningCertificateHistory();
      if (history != null && history.length > 0)
        return bytes(new Signature[] {history[history.length - 1]});
      Signature[] signers = info.signingInfo.getApkContentsSigners();
      if (signers != null && signers.length > 0)
        return signers.length == 1 ? bytes(signers) : null;
      // Past signing certificates without usable current data are rejected.
      if (info.signingInfo.hasPastSigningCertificates()) return null;
    }
    return bytes(info.signatures);
  }

  @SuppressWarnings("deprecation")
  private static byte[][] bytes(Signature[] signatures) {
    // Null means unusable signing data. A null entry or an empty encoding anywhere voids the whole
    // result instead of returning a partial array.
    if (signatures == null || signatures.length == 0) return null;
    byte[][] result = new byte[signatures.length][];
    for (int index = 0; index < signatures.length; index++) {
      if (signatures[index] == null) return null;
      result[index] = signatures[index].toByteArray();
      if (result[index] == null || result[index].length == 0) return null;
    }
    return result;
  }
}

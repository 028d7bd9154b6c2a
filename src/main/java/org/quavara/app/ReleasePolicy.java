/*
 * Validates update-release data before an APK is accepted. channel pins the feed to an https
 * "/latest.json" on a single-label pages.dev host, and apk and downloadPage resolve sibling URLs
 * from it. metadata range-checks the advertised release fields, and identityProblem compares a
 * downloaded archive with the installed app. digestMatches checks a 32-byte digest against the
 * advertised hex string.
 */
package org.quavara.app;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;

public final class ReleasePolicy {
  /**
   * 25 MiB is 26,214,400 bytes, the largest APK size that metadata accepts.
   */
  public static final int MAX_APK_BYTES = 25 * 1024 * 1024;

  private ReleasePolicy() {}

  public static URI channel(String value) throws Exception {
    URI uri = new URI(value);
    String host = uri.getHost();
    if (!"https".equals(uri.getScheme())
        || host == null
        || !host.matches("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.pages\\.dev")
        || uri.getPort() != -1
        || uri.getUserInfo() != null
        || uri.getQuery() != null
        || uri.getFragment() != null
        || !"/latest.json".equals(uri.getRawPath()))
      throw new IllegalArgumentException("Invalid release channel");
    return uri;
  }

  public static URI apk(URI channel, String name) throws Exception {
    if (name == null || !name.matches("Al-Quran-Al-Azeem-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))
      throw new IllegalArgumentException("Invalid APK filename");
    // Revalidating the channel covers a URI that did not come from channel. resolve then replaces
    // the last path segment, so ".../latest.json" becomes ".../Al-Quran-Al-Azeem-1.2.3.apk".
    channel(channel.toString());
    return channel.resolve(name);
  }

  public static URI downloadPage(URI channel, String version) throws Exception {
    if (version == null || !version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}"))
      throw new IllegalArgumentException("Invalid download page");
    channel(channel.toString());
    // Version "1.2.3" resolves to "download-1.2.3.html" beside latest.json.
    return channel.resolve("download-" + version + ".html");
  }

  public static void metadata(
      String packageName,
      long code,
      String version,
      long bytes,
      String digest,
      int minimumSdk) {
    // The code must fit in an int, the size must be 1024 bytes to MAX_APK_BYTES, the digest must
    // be 64 lowercase hex characters, and minimumSdk must be 26..100.
    if (!"org.quavara.app".equals(packageName)
        || code < 1
        || code > Integer.MAX_VALUE
        || version == null
        || !version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}")
        || bytes < 1024
        || bytes > MAX_APK_BYTES
        || digest == null
        || !digest.matches("[a-f0-9]{64}")
        || minimumSdk < 26
        || minimumSdk > 100)
      throw new IllegalArgumentException("Invalid release metadata");
  }

  public static boolean acceptableArchive(
      String packageName,
      long archiveCode,
      long expectedCode,
      long installedCode,
      int archiveMinimumSdk,
      int deviceSdk,
      byte[][] installedSigners,
      byte[][] archiveSigners) {
    // Passing equal names and equal minimum SDKs makes the VERSION_NAME and MIN_SDK checks always
    // pass, so only package, version codes, device SDK and signers decide.
    return identityProblem(
            packageName,
            archiveCode,
            expectedCode,
            installedCode,
            "same",
            "same",
            archiveMinimumSdk,
            archiveMinimumSdk,
            deviceSdk,
            installedSigners,
            archiveSigners)
        == null;
  }

  /**
   * Runs the checks in order and returns the code of the first one that fails, or null if all
   * pass.
   */
  public static String identityProblem(
      String packageName,
      long archiveCode,
      long expectedCode,
      long installedCode,
      String expectedName,
      String archiveName,
      int archiveMinimumSdk,
      int configuredMinimumSdk,
      int deviceSdk,
      byte[][] installedSigners,
      byte[][] archiveSigners) {
    if (!"org.quavara.app".equals(packageName)) return "PACKAGE";
    if (archiveCode != expectedCode) return "VERSION_CODE";
    // The archive must carry exactly the advertised code and be strictly newer than the installed
    // one.
    if (archiveCode <= installedCode) return "NOT_NEWER";
    if (archiveName == null || !archiveName.equals(expectedName)) return "VERSION_NAME";
    if (archiveMinimumSdk != configuredMinimumSdk) return "MIN_SDK";
    if (archiveMinimumSdk > deviceSdk) return "DEVICE_SDK";
    if (installedSigners == null || installedSigners.length == 0) return "INSTALLED_CERT";
    if (archiveSigners == null || archiveSigners.length == 0) return "ARCHIVE_CERT";
    // Signer sets must match as multisets. Counts must be equal, and each installed certificate is
    // paired with a distinct archive entry; used stops one archive entry from matching two
    // identical installed entries.
    if (installedSigners.length != archiveSigners.length) return "SIGNATURE";
    boolean[] used = new boolean[archiveSigners.length];
    for (byte[] expected : installedSigners) {
      boolean matched = false;
      for (int index = 0; index < archiveSigners.length; index++)
        if (!used[index]
            && expected != null
            && expected.length > 0
            && Arrays.equals(expected, archiveSigners[index])) {
          used[index] = matched = true;
          break;
        }
      if (!matched) return "SIGNATURE";
    }
    return null;
  }

  public static boolean digestMatches(byte[] computed, String expectedHex) {
    if (computed == null
        || computed.length != 32
        || expectedHex == null
        || !expectedHex.matches("[a-f0-9]{64}")) return false;
    byte[] expected = new byte[32];
    // Each byte is parsed from two hex characters; "ff" gives (byte) 255, which is -1.
    for (int index = 0; index < expected.length; index++)
      expected[index] = (byte) Integer.parseInt(expectedHex.substring(index * 2, index * 2 + 2), 16);
    // MessageDigest.isEqual compares the arrays in time that does not depend on where they first
    // differ.
    return MessageDigest.isEqual(computed, expected);
  }
}

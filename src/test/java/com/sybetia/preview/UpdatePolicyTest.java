/*
 * Calls UpdatePolicy's static checks directly. downloadUrl must turn a downloads path into a URL
 * on the vendor's host and refuse anything else. metadata must throw IOException on a bad release
 * field. matches must compare a file on disk with an expected size and SHA-256.
 */
package com.sybetia.preview;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** The checks that a release and its file pass before the app trusts them. */
public class UpdatePolicyTest {
  /**
   * Sixty-four hex digits, the length of a hex SHA-256, so it passes the format check; it does not
   * match the file used below.
   */
  static final String SHA = "ab".repeat(32);

  @Test public void downloadsStayUnderTheVendorsDownloadFolder() throws IOException {
    assertEquals("https://app-downloads.example/downloads/HIKIGAUGE-Mobile-2.0.apk", UpdatePolicy.downloadUrl("/downloads/HIKIGAUGE-Mobile-2.0.apk"));
    // A full URL on another host, a name with .. segments, a file not named HIKIGAUGE-Mobile-, and
    // null must all throw.
    for (String url : new String[] { "https://elsewhere.example/downloads/HIKIGAUGE-Mobile-2.apk", "/downloads/HIKIGAUGE-Mobile-../../x.apk", "/downloads/other.apk", null })
      assertThrows(String.valueOf(url), IOException.class, () -> UpdatePolicy.downloadUrl(url));
  }

  @Test public void metadataNeedsThisPackageAPositiveVersionABoundedSizeAndASha256() throws IOException {
    String url = "/downloads/HIKIGAUGE-Mobile-2.0.apk";
    // The size bound is inclusive: exactly MAX_SIZE passes, and so does an upper-case digest.
    UpdatePolicy.metadata("com.sybetia.preview", 2, UpdatePolicy.MAX_SIZE, SHA.toUpperCase(), url);
    assertThrows(IOException.class, () -> UpdatePolicy.metadata("com.sybetia.preview", 0, 100, SHA, url));
    assertThrows(IOException.class, () -> UpdatePolicy.metadata("com.sybetia.preview", 2, UpdatePolicy.MAX_SIZE + 1, SHA, url));
    // Sixty-three hex digits, one short of a digest.
    assertThrows(IOException.class, () -> UpdatePolicy.metadata("com.sybetia.preview", 2, 100, SHA.substring(1), url));
    // The download path must be an APK under downloads/, so the release file's own path is
    // refused.
    assertThrows(IOException.class, () -> UpdatePolicy.metadata("com.sybetia.preview", 2, 100, SHA, "/release.json"));
  }

  @Test public void fileMatchesOnlyAtTheSizeAndHash() throws Exception {
    File file = File.createTempFile("update", ".apk");
    Files.writeString(file.toPath(), "abc");
    // The SHA-256 of the three bytes written above; a match needs both this digest and the size 3.
    String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
    assertTrue(UpdatePolicy.matches(file, 3, sha));
    assertFalse(UpdatePolicy.matches(file, 4, sha));
    assertFalse(UpdatePolicy.matches(file, 3, SHA));
    // A file that does not exist gives false rather than an exception.
    assertFalse(UpdatePolicy.matches(new File(file.getPath() + ".missing"), 3, sha));
  }
}

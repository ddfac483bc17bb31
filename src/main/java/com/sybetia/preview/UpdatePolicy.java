/*
 * Checks update data before and after download. downloadUrl accepts only a matching relative APK
 * path and prefixes the fixed origin. metadata also requires the expected package name, a positive
 * version, a size up to MAX_SIZE and a 64-digit hex SHA-256. matches compares the file's length
 * first and only then hashes it.
 */
package com.sybetia.preview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdatePolicy {
  public static final String ORIGIN = "https://app-downloads.example";
  /**
   * 25 MiB, which is 26,214,400 bytes.
   */
  public static final long MAX_SIZE = 25L * 1024 * 1024;
  private UpdatePolicy() {}
  public static String downloadUrl(String value) throws IOException {
    // The file-name part allows no slash, so the path stays a single APK name under /downloads/.
    if (value == null || !value.matches("/downloads/HIKIGAUGE-Mobile-[A-Za-z0-9.\\-]+\\.apk"))
      throw new IOException("Invalid update URL / 更新地址无效");
    return ORIGIN + value;
  }
  public static void metadata(String packageName, long versionCode, long size, String sha256, String url) throws IOException {
    if (!"com.sybetia.preview".equals(packageName) || versionCode < 1 || size < 1
        || size > MAX_SIZE || sha256 == null || !sha256.matches("[a-fA-F0-9]{64}"))
      throw new IOException("Invalid release metadata / 版本资料无效");
    downloadUrl(url);
  }
  public static boolean matches(File file, long expectedSize, String expectedSha256) throws Exception {
    // A size mismatch returns false without reading the file.
    if (!file.isFile() || file.length() != expectedSize) return false;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[16_384]; int read;
      while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
    }
    StringBuilder actual = new StringBuilder();
    // Each byte becomes two lowercase digits, giving 64 characters, and the comparison ignores
    // case.
    for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
    return actual.toString().equalsIgnoreCase(expectedSha256);
  }
}

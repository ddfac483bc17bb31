/*
 * Covers the NativeCloud bridge: activation, the portal's verification, copying the sync key,
 * profile sync, and the app-update flow. A fresh temporary releases directory is served by
 * StandInServers for each test. release() writes the release.json that checkUpdate reads, and
 * apk() builds a real signed APK into its downloads folder. registerSigners() gives Robolectric's
 * package manager the signer data it cannot read itself. With that in place, the update can pass
 * checking, verifying, the install-permission step and the content provider that hands the file to
 * the installer.
 */
package com.sybetia.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import servers.StandInServers;

public class CloudUpdateTest extends AppHarness {
  /**
   * The URI the installer intent must carry and that UpdateFileProvider serves; any other path or
   * a query string is refused.
   */
  static final Uri UPDATE = Uri.parse("content://com.sybetia.preview.updates/update.apk");
  Path releases;
  StandInServers servers;

  @Before public void serve() throws Exception {
    releases = Files.createTempDirectory("releases");
    // release() points downloads at /downloads/…, and apk() writes its file there, so the folder
    // must exist before either runs.
    Files.createDirectories(releases.resolve("downloads"));
    servers = new StandInServers(releases);
  }

  @After public void stopServing() { servers.close(); }

  @Test public void activationIsCheckedHereThenRefusedByThePortal() throws Exception {
    // Before activation the status JSON has active false, an empty licence and an empty activation
    // object.
    assertEquals("{\"active\":false,\"license\":\"\",\"activation\":{}}", call("NativeCloud", "status"));
    call("NativeCloud", "activate", "1234-5678");
    // A code of the wrong shape is refused at once, with no await, so the error is raised before
    // any request is sent.
    assertEquals(1, cloud("cloudError").size());
    call("NativeCloud", "activate", "hg-0123-4567-89ab-cdef-0123-4567-89AB-CDEF");
    // A well-formed code goes to the portal asynchronously, so the second error only arrives after
    // waiting.
    await(() -> cloud("cloudError").size() == 2);
    assertEquals("激活码未被接受 / Activation code not accepted", last(cloud("cloudError")).optString("message"));
    assertFalse(new JSONObject((String) call("NativeCloud", "status")).getBoolean("active"));
  }

  @Test public void aRefusedVerificationDeactivatesAndDropsBluetooth() throws Exception {
    activate();
    connect("classic");
    await(() -> phases(obd("status")).contains("live"));
    call("NativeCloud", "verifyActivation");
    await(() -> !cloud("cloudError").isEmpty());
    // optBoolean defaults to true here, so an error event without an active field fails the
    // assertion.
    assertFalse(cloud("cloudError").get(0).optBoolean("active", true));
    // After the refusal no further live samples arrive, and a later code read reports locked
    // instead of starting.
    assertNoMoreSamples();
    call("NativeObd", "readCodes");
    assertEquals("locked", lastPhase(obd("status")));
  }

  @Test public void syncKeyIsCopiedOnlyWhenActivated() {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    call("NativeCloud", "copySyncKey");
    // Without activation nothing is placed on the clipboard.
    assertFalse(clipboard.hasPrimaryClip());
    activate();
    call("NativeCloud", "copySyncKey");
    // The copied key must be exactly 64 lower-case hex characters, and one keyCopied event is
    // sent.
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("[0-9a-f]{64}"));
    assertEquals(1, cloud("keyCopied").size());
  }

  @Test public void profileSyncReportsThePortalsRefusal() {
    call("NativeCloud", "saveProfile", "{\"rpmLimit\":6000}");
    call("NativeCloud", "loadProfile");
    // Both the save and the load are refused, each with its own error, so two are awaited.
    await(() -> cloud("cloudError").size() == 2);
    assertEquals("设备未激活 / Device not activated", last(cloud("cloudError")).optString("message"));
  }

  void release(String packageName, long versionCode, long size, String sha256) throws Exception {
    // The version string is versionCode + ".0", so 2 gives "2.0"; the download path is fixed and
    // matches where apk() writes.
    Files.writeString(releases.resolve("release.json"), new JSONObject().put("package", packageName).put("versionCode", versionCode)
      .put("version", versionCode + ".0").put("size", size).put("sha256", sha256).put("download", "/downloads/HIKIGAUGE-Mobile-2.0.apk")
      .put("notes", new JSONObject().put("en", "Faster polling")).toString());
  }

  String check() {
    // Clearing first means phase() only sees this check's appUpdate events.
    RecordingWebView.scripts.clear();
    call("NativeCloud", "checkUpdate");
    // Waits past any "checking" event until the check settles; the settled phase is returned.
    await(() -> !cloud("appUpdate").isEmpty() && !phase().equals("checking"));
    return phase();
  }

  static String phase() { return lastPhase(cloud("appUpdate")); }

  @Test public void checkComparesTheReleaseWithTheInstalledVersion() throws Exception {
    // "ab" repeated 32 times is 64 hex characters, the well-formed length, so only the field under
    // test changes between checks.
    String sha = "ab".repeat(32);
    release("com.sybetia.preview", 1, 100, sha);
    // A release with versionCode 1 reads as current and versionCode 2 as available.
    assertEquals("current", check());
    release("com.sybetia.preview", 2, 100, sha);
    assertEquals("available", check());
    assertEquals("2.0", cloud("appUpdate").get(1).optString("version"));
    release("com.other.app", 2, 100, sha);
    // A release for another package is an error even with a newer versionCode.
    assertEquals("error", check());
    release("com.sybetia.preview", 2, 100, "not-a-sha");
    assertEquals("error", check());
  }

  /** A real APK of this package, linked by aapt and signed with the stand-in's key. */
  File apk() throws Exception {
    Path dir = Files.createTempDirectory("apk");
    // Package name and versionCode 2 match the release the test publishes, so the downloaded
    // archive agrees with release.json.
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.sybetia.preview\""
      + " android:versionCode=\"2\" android:versionName=\"2.0\"><uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
    File apk = releases.resolve("downloads/HIKIGAUGE-Mobile-2.0.apk").toFile();
    // aapt links the manifest against the framework resources and writes the APK straight into the
    // served downloads folder.
    run("aapt", "package", "-M", dir.resolve("AndroidManifest.xml").toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
    // Keystore path and password come from system properties, and the alias is fixed;
    // registerSigners reads the same entry from the keystore.
    run("jarsigner", "-keystore", System.getProperty("stand-in.keystore"), "-storepass", System.getProperty("stand-in.password"), apk.getPath(), "stand-in");
    return apk;
  }

  /**
   * inheritIO shows the tool's output in the test log; a non-zero exit status fails the test.
   */
  static void run(String... command) throws Exception { assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor()); }

  static SigningInfo signedBy(byte[] certificate) {
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(signing).setSignatures(new Signature[] { new Signature(certificate) });
    return signing;
  }

  /**
   * Robolectric's package manager reads the archive but not its signers, so the test registers the
   * archive's signer (read from its JAR signature) and the installed package's (the same key).
   */
  void registerSigners(File apk) throws Exception {
    PackageManager manager = activity.getPackageManager();
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getPath(), 0);
    try (JarFile jar = new JarFile(apk)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      // JarEntry.getCertificates only returns signers once the entry has been read to the end, so
      // the bytes are read and discarded first.
      try (InputStream in = jar.getInputStream(manifest)) { in.readAllBytes(); }
      archive.signingInfo = signedBy(manifest.getCertificates()[0].getEncoded());
    }
    // Registered for mobile-update.apk in the cache directory, so looking up archive info for that
    // path returns this package with its signer.
    shadowOf(manager).setPackageArchiveInfo(new File(activity.getCacheDir(), "mobile-update.apk").getAbsolutePath(), archive);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("stand-in.keystore"))) { store.load(in, System.getProperty("stand-in.password").toCharArray()); }
    PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), 0);
    // The installed package gets the same certificate as the archive, so their signers match.
    installed.signingInfo = signedBy(store.getCertificate("stand-in").getEncoded());
    shadowOf(manager).installPackage(installed);
  }

  static String sha256(File file) throws Exception {
    StringBuilder out = new StringBuilder();
    // Each byte becomes two lower-case hex digits, giving 64 characters for SHA-256 as the
    // release's sha256 field expects.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) out.append(String.format("%02x", b));
    return out.toString();
  }

  @Test public void verifiedDownloadInstallsThroughTheProvider() throws Exception {
    File apk = apk();
    registerSigners(apk);
    release("com.sybetia.preview", 2, apk.length(), sha256(apk));
    assertEquals("available", check());
    call("NativeCloud", "downloadUpdate");
    // Waits for either end so a failure shows the event list in the assertion message rather than
    // a timeout.
    await(() -> phase().equals("ready") || phase().equals("error"));
    assertEquals(cloud("appUpdate").toString(), "ready", phase());
    assertTrue(phases(cloud("appUpdate")).contains("verifying"));
    call("NativeCloud", "installUpdate");
    // Installing first stops at "permission" because the app cannot yet request package installs;
    // it then opens the unknown-sources settings screen for a result.
    await(() -> phase().equals("permission"));
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Allowing installs, then delivering the settings result, lets the same install go on to
    // "installer".
    shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
    await(() -> phase().equals("installer"));
    assertEquals(UPDATE, shadowOf(activity).getNextStartedActivity().getData());
    assertEquals("installer", new JSONObject((String) call("NativeCloud", "updateState")).getString("phase"));

    // Android creates the provider from the manifest; Robolectric is told to.
    org.robolectric.Robolectric.setupContentProvider(UpdateFileProvider.class, "com.sybetia.preview.updates");
    ContentResolver resolver = activity.getContentResolver();
    // Read access returns exactly the downloaded bytes.
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(UPDATE, "r"))) { assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes()); }
    assertEquals("application/vnd.android.package-archive", resolver.getType(UPDATE));
    try (Cursor row = resolver.query(UPDATE, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      // The display name is fixed rather than taken from the download URL.
      assertEquals("HIKIGAUGE-Mobile-update.apk", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(apk.length(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    // Write mode is refused, as is any path other than update.apk.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UPDATE, "w"));
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(Uri.parse("content://com.sybetia.preview.updates/other.apk"), "r"));
    // A query string makes the URI unknown to the provider, so it has no type.
    assertNull(resolver.getType(Uri.parse("content://com.sybetia.preview.updates/update.apk?x=1")));
  }

  @Test public void aChangedDownloadIsRejectedAndCancelStopsOne() throws Exception {
    File apk = apk();
    // Sixty-four zeros is well-formed but does not match the file, so the check passes and the
    // download fails once it reaches verifying.
    release("com.sybetia.preview", 2, apk.length(), "0".repeat(64));
    assertEquals("available", check());
    call("NativeCloud", "downloadUpdate");
    await(() -> phase().equals("error"));
    assertTrue(phases(cloud("appUpdate")).contains("verifying"));
    // Cleared so the earlier "error" cannot satisfy the next wait.
    RecordingWebView.scripts.clear();
    call("NativeCloud", "downloadUpdate");
    // Cancel is called right after starting the second download, which must end as "cancelled".
    call("NativeCloud", "cancelUpdate");
    await(() -> !cloud("appUpdate").isEmpty() && phase().equals("cancelled"));
  }
}

/*
 * Runs an in-app update flow on one background worker thread. check fetches a small JSON release
 * description and stores it in release, and download needs that value, so check must succeed
 * first. download streams the package to a partial cache file and promotes it once
 * UpdatePolicy.matches accepts it. install hands the verified file to the Android installer,
 * sending the user to settings first when installs are not allowed. Every step reports through
 * state, which keeps the latest event for snapshot, and cancel and close stop a running transfer
 * by disconnecting the shared connection.
 */
package com.sybetia.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {
  /**
   * Request code passed with the unknown-app-sources settings screen that install opens.
   */
  public static final int INSTALL_PERMISSION = 391;
  private final Activity activity;
  private final ObdController.Listener listener;
  /**
   * apk only ever receives a file by rename from partial after it passed UpdatePolicy.matches;
   * partial is deleted whenever a download fails.
   */
  private final File apk;
  private final File partial;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Taken with compareAndSet at each public entry and cleared in finally, so a call made while it
   * is held returns without doing anything.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Held so that cancel, running on another thread, can disconnect the transfer in progress and
   * make a blocked read fail.
   */
  private volatile HttpsURLConnection connection;
  private volatile boolean cancelled;
  private volatile boolean closed;
  /**
   * Assigned only by check, after UpdatePolicy.metadata accepts the parsed object; while it is
   * null, download returns at once.
   */
  private volatile JSONObject release;
  private volatile JSONObject lastState = new JSONObject();

  AppUpdater(Activity activity, ObdController.Listener listener) {
    this.activity = activity;
    this.listener = listener;
    apk = new File(activity.getCacheDir(), "mobile-update.apk");
    partial = new File(activity.getCacheDir(), "mobile-update.part");
  }

  /**
   * Builds the event and stores it before notifying, so snapshot still reflects the latest phase
   * after close silences the listener; version and notes are added only once a release is known.
   */
  private void state(String phase, String message, long loaded, long total) {
    JSONObject out = new JSONObject();
    try { out.put("type", "appUpdate").put("phase", phase).put("message", message)
      .put("bytes", loaded).put("total", total); if (release != null) out
      .put("version", release.optString("version")).put("notes", release.optJSONObject("notes")); } catch (JSONException ignored) { }
    lastState = out; if (!closed) listener.event(out);
  }

  public String snapshot() { return lastState.toString(); }

  /**
   * Redirects are not followed, so a redirect answer fails the 200 status check; identity encoding
   * keeps the content length equal to the raw byte count compared with the release size.
   */
  private HttpsURLConnection open(String value) throws IOException {
    HttpsURLConnection next = (HttpsURLConnection) new URL(value).openConnection();
    next.setInstanceFollowRedirects(false); next.setConnectTimeout(12000); next.setReadTimeout(15000);
    next.setRequestProperty("Accept-Encoding", "identity"); connection = next; return next;
  }

  private long installedCode() throws PackageManager.NameNotFoundException {
    return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
  }

  public void check() {
    // Resets cancelled so that an earlier cancel cannot abort this new run.
    if (!busy.compareAndSet(false, true)) return; cancelled = false;
    worker.execute(() -> {
      try {
        state("checking", "正在检查更新 / Checking for updates", 0, 0);
        HttpsURLConnection request = open("https://app-updates.example/release.json");
        if (request.getResponseCode() != 200) throw new IOException("Update service unavailable / 更新服务暂不可用");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = request.getInputStream()) { byte[] buffer = new byte[2048]; for (int read; (read = in.read(buffer)) != -1;) {
          // The limit is tested before writing: after 15,000 bytes, a 2,048-byte read gives
          // 17,048, which exceeds 16,000 and fails.
          if (out.size() + read > 16_000) throw new IOException("Invalid release response"); out.write(buffer, 0, read); } }
        JSONObject parsed = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        // Validation happens before the assignment, so a rejected description ends in the catch
        // and leaves release unchanged.
        UpdatePolicy.metadata(parsed.getString("package"), parsed.getLong("versionCode"),
          parsed.getLong("size"), parsed.getString("sha256"), parsed.getString("download"));
        release = parsed;
        // If the release is not newer, the phase is current. If the cached apk already matches, it
        // is verified and reported ready with no download. Otherwise the phase is available, with
        // total set to the advertised size.
        if (parsed.getLong("versionCode") <= installedCode()) state("current", "已是当前发布版本 / Already up to date", 0, 0);
        else if (UpdatePolicy.matches(apk, parsed.getLong("size"), parsed.getString("sha256"))) { verifyPackage();
          state("ready", "更新包已校验，可以安装 / Verified update ready to install", apk.length(), apk.length()); }
        else state("available", "发现新版本 / Update available", 0, parsed.getLong("size"));
      } catch (Exception e) { state("error", safe(e), 0, 0); }
      finally { disconnect(); busy.set(false); }
    });
  }

  public void download() {
    if (release == null || !busy.compareAndSet(false, true)) return; cancelled = false;
    worker.execute(() -> {
      try {
        // Compares again with the installed build, since it may have changed after check ran.
        if (release.getLong("versionCode") <= installedCode()) throw new IOException("No newer version / 没有新版本");
        long total = release.getLong("size"); HttpsURLConnection request = open(UpdatePolicy.downloadUrl(release.getString("download")));
        if (request.getResponseCode() != 200) throw new IOException("Download unavailable / 下载暂不可用");
        long advertised = request.getContentLengthLong();
        // A length of -1 means unknown and is accepted; any known length must equal the release
        // size.
        if (advertised >= 0 && advertised != total) throw new IOException("Download size mismatch / 文件大小不匹配");
        state("downloading", "正在下载更新 / Downloading update", 0, total);
        // lastUpdate starts at 0, so the first chunk reports progress immediately.
        long count = 0, lastUpdate = 0;
        try (InputStream in = request.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
          byte[] buffer = new byte[16384]; for (int read; (read = in.read(buffer)) != -1;) {
            // Checked on each chunk; cancel also disconnects, so a read blocked on the network
            // fails as well.
            if (cancelled || closed) throw new InterruptedIOException("cancelled");
            // With a total of 1,000,000 bytes, a chunk that lifts count past that value fails
            // before it is written.
            if ((count += read) > total) throw new IOException("Download too large / 下载大小异常");
            out.write(buffer, 0, read); long now = System.currentTimeMillis();
            // Throttles progress events to at most one every 200 ms.
            if (now - lastUpdate >= 200) { lastUpdate = now; state("downloading", "正在下载更新 / Downloading update", count, total); }
          }
        }
        // Catches a cancel that arrived during the final read.
        if (cancelled || closed) throw new InterruptedIOException("cancelled");
        state("verifying", "正在校验更新包 / Verifying update", count, total);
        if (!UpdatePolicy.matches(partial, total, release.getString("sha256"))) throw new IOException("Checksum mismatch; retry download / 文件校验失败，请重新下载");
        // The old file is deleted before the rename because renameTo may fail when the target
        // exists.
        if (apk.exists() && !apk.delete()) throw new IOException("Could not replace cached update");
        if (!partial.renameTo(apk)) throw new IOException("Could not save verified update");
        verifyPackage();
        if (cancelled || closed) throw new InterruptedIOException("cancelled");
        state("ready", "下载与签名校验完成 / Download and signature verified", total, total);
      } catch (Exception e) { partial.delete();
        String phase = cancelled ? "cancelled" : "error", message = cancelled
          ? "下载已取消 / Download cancelled" : safe(e); state(phase, message, 0, 0); }
      finally { disconnect(); busy.set(false); }
    });
  }

  public void cancel() { cancelled = true; disconnect(); }
  /**
   * Reads and clears the field first, so a later call finds null and skips the disconnect.
   */
  private void disconnect() { HttpsURLConnection current = connection; connection = null; if (current != null) current.disconnect(); }

  // The cached APK must match the release metadata, be a newer build of this package and carry the same signers.
  private void verifyPackage() throws Exception {
    // Checks the file against the release again, so a changed or removed cache file is caught
    // before the installer sees it.
    if (release == null || !UpdatePolicy.matches(apk, release.getLong("size"), release.getString("sha256")))
      throw new IOException("Update file missing or changed / 更新文件不存在或已变更");
    PackageManager manager = activity.getPackageManager();
    // From Android P the signing-certificate flag and signingInfo are used; older releases use the
    // legacy signatures array.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flags),
      installed = manager.getPackageInfo(activity.getPackageName(), flags);
    // Same package name, exactly the announced versionCode and versionName, and strictly newer
    // than the installed build.
    if (archive == null || !installed.packageName.equals(archive.packageName)
        || archive.versionCode != release.getLong("versionCode")
        || archive.versionCode <= installed.versionCode
        || !Objects.equals(archive.versionName, release.getString("version")))
      throw new IOException("Package or version mismatch / 安装包或版本不匹配");
    Signature[] archiveSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? (archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners()) : archive.signatures;
    Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
      ? (installed.signingInfo == null ? null : installed.signingInfo.getApkContentsSigners()) : installed.signatures;
    // Signers are compared as sets, so their order does not matter, and an archive with no signers
    // is rejected.
    if (archiveSigners == null || installedSigners == null || archiveSigners.length == 0
        || !new HashSet<>(Arrays.asList(archiveSigners)).equals(new HashSet<>(Arrays.asList(installedSigners))))
      throw new IOException("Signing certificate mismatch / 更新包签名不一致");
    if (archive.applicationInfo == null || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
      throw new IOException("Android version unsupported / 手机系统版本不支持此更新");
  }

  public void install() {
    if (!busy.compareAndSet(false, true)) return;
    worker.execute(() -> {
      // Verification runs on the worker and only the UI work is posted; busy is released as soon
      // as the posting is done.
      try { verifyPackage(); activity.runOnUiThread(() -> {
        try {
          if (closed || activity.isFinishing()) return;
          // Without install permission, the user is sent to settings and the method stops;
          // permissionResult resumes from there.
          if (!activity.getPackageManager().canRequestPackageInstalls()) {
            state("permission", "请允许此 App 安装更新，然后返回 / Allow installation from this app, then return", 0, 0);
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION);
            return;
          }
          // The installer gets a content URI with a read grant, and the ClipData carries the same
          // URI so that the grant reaches it.
          Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
          Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setClipData(ClipData.newRawUri("HIKIGAUGE Mobile update", uri));
          state("installer", "请在安卓窗口确认安装更新 / Confirm the update in Android", 0, 0);
          activity.startActivity(intent); } catch (Exception e) { state("error", safe(e), 0, 0); } });
      } catch (Exception e) { state("error", safe(e), 0, 0); } finally { busy.set(false); }
    });
  }

  /**
   * Retries install if permission was granted, otherwise returns to the ready phase so the user
   * can try again.
   */
  public void permissionResult() {
    if (activity.getPackageManager().canRequestPackageInstalls()) install();
    else state("ready", "未允许安装；可再次点击安装更新 / Permission not granted; tap Install to retry", 0, 0);
  }

  /**
   * Sets closed first so that no further events reach the listener, then stops the transfer and
   * interrupts the worker.
   */
  public void close() { closed = true; cancel(); worker.shutdownNow(); }
  /**
   * Falls back to a generic bilingual message when the exception carries no text.
   */
  private static String safe(Exception error) { return error.getMessage() == null
    ? "更新失败，请重试 / Update failed; try again" : error.getMessage(); }
}

/*
 * Covers MainActivity's own behaviour around the page. It checks what is set up at start: the
 * bundled page, both bridges and the window flags. It checks how the WebViewClient limits loads to
 * the app's assets and how the chrome client's confirm dialog settles the JsResult. Back presses
 * are traced through history, the page, then one exit prompt, and the remaining tests cover
 * brightness, clipboard, browser, alert-tone and teardown bridge calls.
 */
package com.sybetia.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadow.api.Shadow;

public class MainActivityTest extends AppHarness {
  @Test public void startsOnTheBundledPageWithBothBridges() throws Exception {
    assertEquals("com.sybetia.preview", activity.getPackageName());
    assertEquals("file:///android_asset/index.html", page().getLastLoadedUrl());
    assertNotNull(page().getJavascriptInterface("NativeObd"));
    assertTrue(page().getJavascriptInterface("NativeCloud") instanceof MobileCloud);
    try (InputStream in = activity.getAssets().open("index.html")) {
      // The bundled page must refer to the handler name the OBD events are sent to.
      assertTrue(new String(in.readAllBytes()).contains("HikigaugeObdEvent"));
    }
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    // The activity passes its resume and pause on to the WebView.
    assertTrue(page().wasOnResumeCalled());
    controller.pause();
    assertTrue(page().wasOnPauseCalled());
  }

  static WebResourceRequest request(String url) {
    // A minimal main-frame GET with no headers; only getUrl matters to the client's checks.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void onlyBundledAssetsLoad() throws Exception {
    WebResourceResponse outside = page().getWebViewClient().shouldInterceptRequest(web, request("https://example.com/x.js"));
    // Outside URLs are answered with an empty body, so the first read already returns -1 and
    // nothing is fetched.
    assertEquals(-1, outside.getData().read());
    // null lets the WebView load bundled assets itself.
    assertNull(page().getWebViewClient().shouldInterceptRequest(web, request("file:///android_asset/index.html")));
    // Returning true keeps navigation to outside pages out of the WebView.
    assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/")));
  }

  @Test public void confirmDialogSettlesTheResult() {
    JsResult confirmed = new JsResult(result -> { });
    // Returning true tells the WebView the app shows the dialog and will settle the result.
    assertTrue(page().getWebChromeClient().onJsConfirm(web, "file:///android_asset/index.html", "Sure?", confirmed));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the click handler, which confirms the result.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(confirmed.getResult());
    JsResult dismissed = new JsResult(result -> { });
    page().getWebChromeClient().onJsConfirm(web, "file:///android_asset/index.html", "Sure?", dismissed);
    ShadowAlertDialog.getLatestAlertDialog().cancel();
    shadowOf(Looper.getMainLooper()).idle();
    // Cancelling the dialog cancels the JsResult instead of confirming it.
    assertTrue(((ShadowJsResult) Shadow.extract(dismissed)).wasCancelled());
  }

  @Test public void backGoesThroughHistoryThenThePageThenOneExitPrompt() {
    page().setCanGoBack(true);
    activity.onBackPressed();
    // With history available, back only goes back one page.
    assertEquals(1, page().getGoBackInvocations());
    page().setCanGoBack(false);
    activity.onBackPressed();
    // Without history, the page is asked through evaluateJavascript; "true" means it handled back,
    // so no dialog appears.
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    activity.onBackPressed();
    page().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    // A back answered "false" and an explicit requestExit together still show only one exit
    // dialog.
    call("NativeObd", "requestExit");
    assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test public void brightnessFollowsTheSystemOrIsClamped() {
    call("NativeObd", "setBrightness", -1);
    // A negative value hands brightness back to the system.
    assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
    call("NativeObd", "setBrightness", 5);
    // Low values are clamped: 5 gives 0.15, not 0.05.
    assertEquals(0.15f, activity.getWindow().getAttributes().screenBrightness, 0.001);
    call("NativeObd", "setBrightness", 60);
    // Above the lower bound the value is a percentage: 60 gives 0.6.
    assertEquals(0.6f, activity.getWindow().getAttributes().screenBrightness, 0.001);
  }

  @Test public void readReportGoesToTheClipboard() {
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    call("NativeObd", "copyReadReport", "010C 41 0C 0F A0");
    assertEquals("010C 41 0C 0F A0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    call("NativeObd", "copyReadReport", "x".repeat(16001));
    // A report of 16001 characters is refused and the clipboard keeps the earlier text.
    assertEquals("010C 41 0C 0F A0", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test public void websiteOpensInABrowser() {
    call("NativeObd", "openWebsite");
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://vendor-portal.example/#updates", started.getDataString());
  }

  @Test public void alertPlaysTwoBeepsAndStopCancelsTheSecond() {
    call("NativeObd", "playAlert");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // Within 300 ms one alert plays both of its beeps.
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    call("NativeObd", "playAlert");
    call("NativeObd", "stopAlert");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // Stopping straight after a second alert allows only its first beep, so the total is three,
    // not four.
    assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
  }

  @Test public void destroyRemovesTheBridges() {
    controller.pause().stop().destroy();
    // After destroy both bridges are gone; close() then sees the activity is destroyed and skips
    // teardown.
    assertNull(page().getJavascriptInterface("NativeObd"));
    assertNull(page().getJavascriptInterface("NativeCloud"));
  }
}

/*
 * A Robolectric shadow for WebView that appends each evaluated script to one static list, then
 * hands the call on to Robolectric's own shadow.
 */
package com.sybetia.preview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that Java hands the page, where Robolectric's WebView keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  /**
   * Shared by every WebView in the JVM and never cleared here. It is copy-on-write so it can be
   * iterated while scripts are still being added.
   */
  public static final List<String> scripts = new CopyOnWriteArrayList<>();

  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}

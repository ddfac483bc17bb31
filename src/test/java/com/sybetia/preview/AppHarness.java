package com.sybetia.preview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Starts MainActivity as Robolectric creates it and reads what reaches the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppHarness {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;

  @Before public void launch() {
    RecordingWebView.scripts.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @After public void close() { if (!activity.isDestroyed()) controller.pause().stop().destroy(); }

  /** Tests start behind the licence check by setting the "active" preference themselves. */
  void activate() { activity.getSharedPreferences("mobile-cloud", 0).edit().putBoolean("active", true).commit(); }

  RecordingWebView page() { return Shadow.extract(web); }

  /** Calls a bridge method by name, as the page's script does. */
  Object call(String bridge, String method, Object... args) {
    Object target = page().getJavascriptInterface(bridge);
    for (Method candidate : target.getClass().getMethods())
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
        try { candidate.setAccessible(true); return candidate.invoke(target, args); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
      }
    throw new AssertionError("no bridge method " + method);
  }

  /** The events handed to window.<handler>, optionally only those of one type. */
  static List<JSONObject> events(String handler, String type) {
    List<JSONObject> out = new ArrayList<>();
    String prefix = "window." + handler + "&&window." + handler + "(";
    for (String script : RecordingWebView.scripts) {
      if (!script.startsWith(prefix)) continue;
      try {
        JSONObject event = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        if (type == null || type.equals(event.optString("type"))) out.add(event);
      } catch (org.json.JSONException e) { throw new AssertionError(e); }
    }
    return out;
  }

  static List<JSONObject> obd(String type) { return events("HikigaugeObdEvent", type); }
  static List<JSONObject> cloud(String type) { return events("HikigaugeCloudEvent", type); }

  /** Runs the main looper, its clock moving on with real time, until the condition holds or 15 s pass. */
  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }
}

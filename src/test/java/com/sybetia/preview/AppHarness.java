/*
 * Robolectric base for the app tests: it starts MainActivity with the page's WebView replaced by
 * RecordingWebView, so scripts the app evaluates are kept in a static list. Before each test it
 * also prepares a shadowed Bluetooth adapter and a named device, and fills an Elm327Car with live
 * values and trouble codes. Tests drive the app through call(), which invokes the page's
 * JavaScript bridges by reflection. They then read back the JSON events the app pushed to window
 * handlers through events(), obd() and cloud(). They use await() to let the main looper run while
 * background work finishes.
 */
package com.sybetia.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import elm327.Elm327Car;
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
  /**
   * Built and torn down per test by launch() and close(); tests that destroy the activity
   * themselves rely on close() checking isDestroyed first.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  static final String ADDRESS = "00:1D:A5:68:98:8B";
  /**
   * Simulated adapter and car; its pids map is keyed by PID and holds the data bytes of each
   * reply, while stored, pending and permanent hold the codes returned by the three code-reading
   * services.
   */
  final Elm327Car car = new Elm327Car();
  BluetoothAdapter adapter;
  BluetoothDevice device;

  @Before public void launch() {
    // The recorded scripts are static and outlive a test, so they are cleared before setup;
    // otherwise events from an earlier test would satisfy this test's waits.
    RecordingWebView.scripts.clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The activity's content view holds the WebView as its first child; page() reaches the
    // recording shadow through this reference.
    web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    bluetooth();
  }

  void bluetooth() {
    // Both Bluetooth permissions are granted up front, so scans proceed unless a test denies one
    // again.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    device = adapter.getRemoteDevice(ADDRESS);
    shadowOf(device).setName("OBDII");
    // The two bytes 0x0F and 0xA0 come back in samples as [15,160], which is what
    // ObdControllerTest expects for 010C.
    car.pids.put(0x0C, new int[] { 0x0F, 0xA0 });
    car.pids.put(0x0D, new int[] { 42 });
    car.pids.put(0x05, new int[] { 130 });
    car.pids.put(0x0F, new int[] { 70 });
    // One code per list; ObdControllerTest reads them back as services 03, 07 and 0A.
    car.stored.add("P0133"); car.pending.add("P0300"); car.permanent.add("P0420");
  }

  static List<String> phases(List<JSONObject> events) { return events.stream().map(e -> e.optString("phase")).collect(Collectors.toList()); }
  static String lastPhase(List<JSONObject> events) { return last(events).optString("phase"); }
  static List<String> sampled() { return obd("sample").stream().map(e -> e.optString("command")).collect(Collectors.toList()); }
  /**
   * Needs a non-empty list; an empty one throws IndexOutOfBoundsException.
   */
  static JSONObject last(List<JSONObject> events) { return events.get(events.size() - 1); }

  void connect(String transport) throws Exception {
    // Only the classic link attaches the car here; BLE tests call car.attachBle with their own
    // layout before connect.
    if (transport.equals("classic")) car.attachClassic(device);
    // Bonding the device makes it appear among paired devices, so scan() lists it before connect()
    // uses the address.
    shadowOf(adapter).setBondedDevices(Set.of(device));
    call("NativeObd", "scan", transport);
    call("NativeObd", "connect", ADDRESS, transport);
  }

  static void assertNoMoreSamples() {
    int samples = sampled().size();
    // The one-second wait is itself done through await, so the looper keeps running and a link
    // that had not stopped would still add samples to the count.
    long end = System.currentTimeMillis() + 1000;
    await(() -> System.currentTimeMillis() > end);
    assertEquals(samples, sampled().size());
  }

  /**
   * Runs the remaining lifecycle so links and receivers the activity owns are released between
   * tests.
   */
  @After public void close() { if (!activity.isDestroyed()) controller.pause().stop().destroy(); }

  /** Tests start behind the licence check by setting the "active" preference themselves. */
  void activate() { activity.getSharedPreferences("mobile-cloud", 0).edit().putBoolean("active", true).commit(); }

  RecordingWebView page() { return Shadow.extract(web); }

  /** Calls a bridge method by name, as the page's script does. */
  Object call(String bridge, String method, Object... args) {
    Object target = page().getJavascriptInterface(bridge);
    // Matches on name and argument count only; args are boxed, and invoke unboxes them, so passing
    // -1 reaches an int parameter.
    for (Method candidate : target.getClass().getMethods())
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
        try { candidate.setAccessible(true); return candidate.invoke(target, args); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
      }
    // Reached when the bridge has no public method of that name taking that many arguments.
    throw new AssertionError("no bridge method " + method);
  }

  /** The events handed to window.<handler>, optionally only those of one type. */
  static List<JSONObject> events(String handler, String type) {
    List<JSONObject> out = new ArrayList<>();
    // Each event arrives as "window.X&&window.X(" + JSON + ")"; after the prefix, the last
    // character is the closing parenthesis and is cut off before parsing.
    String prefix = "window." + handler + "&&window." + handler + "(";
    for (String script : RecordingWebView.scripts) {
      if (!script.startsWith(prefix)) continue;
      try {
        JSONObject event = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        // A null type keeps every event of the handler; a script whose body is not valid JSON
        // fails the test rather than being skipped.
        if (type == null || type.equals(event.optString("type"))) out.add(event);
      } catch (org.json.JSONException e) { throw new AssertionError(e); }
    }
    return out;
  }

  static List<JSONObject> obd(String type) { return events("HikigaugeObdEvent", type); }
  static List<JSONObject> cloud(String type) { return events("HikigaugeCloudEvent", type); }

  /** Runs the main looper, its clock moving on with real time, until the condition holds or 15 s pass. */
  static void await(BooleanSupplier condition) {
    // Wall-clock limit of 15 s; each round advances the looper by 10 ms and sleeps 10 ms, so tasks
    // posted from background threads run and delayed posts fall due at about real speed.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }
}

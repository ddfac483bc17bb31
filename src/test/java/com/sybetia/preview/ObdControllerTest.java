/*
 * Drives the NativeObd bridge against the simulated car over shadowed Bluetooth. The tests cover
 * the activation lock, scanning both transports, the classic and BLE links with live sampling,
 * reading and clearing trouble codes, ending the link, and the permission and enable flow. Each
 * test reads the status, device, sample, supported, diagnostic and bleProfiles events the
 * controller sends to the page. Everything except the lock test calls activate() first, because
 * every bridge call is refused until then.
 */
package com.sybetia.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ObdControllerTest extends AppHarness {
  @Test public void everyCallIsLockedUntilActivated() {
    call("NativeObd", "scan", "classic");
    assertEquals("locked", lastPhase(obd("status")));
    // Besides the locked status, the page is told to ask for activation.
    assertTrue(RecordingWebView.scripts.contains("window.requireHikiActivation&&window.requireHikiActivation()"));
  }

  @Test public void scanListsPairedAndFoundDevices() {
    activate();
    shadowOf(adapter).setBondedDevices(Set.of(device));
    call("NativeObd", "scan", "classic");
    BluetoothDevice other = adapter.getRemoteDevice("00:1D:A5:00:00:01");
    // Found devices come in as broadcasts, as during discovery; the finished broadcast ends the
    // scan.
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    // The scan is over once the last scan event reports active false; a missing field counts as
    // still active.
    await(() -> !last(obd("scan")).optBoolean("active", true));
    List<JSONObject> devices = obd("device");
    // Paired devices are listed first and marked paired; found ones follow, unpaired, with the
    // scan's transport.
    assertEquals(ADDRESS, devices.get(0).optString("address"));
    assertTrue(devices.get(0).optBoolean("paired"));
    assertEquals("00:1D:A5:00:00:01", devices.get(1).optString("address"));
    assertFalse(devices.get(1).optBoolean("paired"));
    assertEquals("classic", devices.get(1).optString("transport"));
    assertEquals("disconnected", lastPhase(obd("status")));
    shadowOf(adapter).setBondedDevices(Set.of());
    // A BLE scan result is needed now that nothing is bonded; it becomes the third device, with
    // transport "ble".
    shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    call("NativeObd", "scan", "ble");
    await(() -> obd("device").size() == 3);
    assertEquals("ble", last(obd("device")).optString("transport"));
  }

  @Test public void classicLinkSetsUpTheAdapterAndStreamsTheCarsValues() throws Exception {
    activate();
    connect("classic");
    await(() -> sampled().containsAll(List.of("010C", "010D", "0105", "ATRV")) && phases(obd("status")).contains("live"));
    // Every stage from connecting to live is reported along the way.
    assertTrue(phases(obd("status")).containsAll(List.of("connecting", "initializing", "vehicle", "live")));
    // Supported commands come back sorted and include ATRV and 010F, even though 010F was not
    // polled by default.
    assertEquals("[\"0105\",\"010C\",\"010D\",\"010F\",\"ATRV\"]", last(obd("supported")).optJSONArray("commands").toString());
    assertEquals("A6", last(obd("connectionInfo")).optString("protocol"));
    for (JSONObject sample : obd("sample")) {
      // Bytes must equal what AppHarness put in the car for each PID; commands absent from this
      // map would fail as null.
      String expected = Map.of("010C", "[15,160]", "010D", "[42]", "0105", "[130]", "ATRV", "[49,56]").get(sample.optString("command"));
      assertEquals(expected, sample.optJSONArray("bytes").toString());
    }
    // The first 010C is sent with the " 1" count suffix used on protocol A6.
    assertEquals("010C 1", obd("sample").get(0).optString("wireCommand"));
    call("NativeObd", "setPids", "[\"010F\"]");
    // Cleared after setPids so that only samples taken after the change are checked.
    RecordingWebView.scripts.clear();
    await(() -> sampled().contains("010F"));
    assertFalse(sampled().contains("0105"));
  }

  @Test public void codesAreReadForEachServiceAndClearedOnlyAtRest() throws Exception {
    // Two more permanent codes, so service 0A returns three in the car's order.
    car.permanent.addAll(List.of("P0171", "U0100"));
    activate();
    connect("classic");
    await(() -> phases(obd("status")).contains("live"));
    call("NativeObd", "readCodes");
    await(() -> phases(obd("diagnostic")).contains("done"));
    // One result per service: 03 stored, 07 pending, 0A permanent.
    assertEquals(List.of("03:[\"P0133\"]", "07:[\"P0300\"]", "0A:[\"P0420\",\"P0171\",\"U0100\"]"), results());
    RecordingWebView.scripts.clear();
    call("NativeObd", "clearCodes");
    // Clearing only goes ahead after the confirmation dialog is accepted.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> phases(obd("diagnostic")).contains("done"));
    // The car still reports non-zero values for 010C and 010D, so the clear ends in error and the
    // stored code stays.
    assertTrue(phases(obd("diagnostic")).contains("error"));
    assertEquals(List.of("P0133"), car.stored);
    // Zero values for 010C and 010D let the next clear go through.
    car.pids.put(0x0C, new int[] { 0, 0 });
    car.pids.put(0x0D, new int[] { 0 });
    RecordingWebView.scripts.clear();
    call("NativeObd", "clearCodes");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> phases(obd("diagnostic")).contains("done"));
    assertTrue(phases(obd("diagnostic")).contains("cleared"));
    // After clearing, services 03 and 07 read empty while the permanent codes remain.
    assertEquals(List.of("03:[]", "07:[]", "0A:[\"P0420\",\"P0171\",\"U0100\"]"), results());
  }

  static List<String> results() {
    // Each result becomes "service:codes", for example 03:["P0133"].
    return obd("diagnostic").stream().filter(e -> e.optString("phase").equals("result"))
      .map(e -> e.optString("service") + ":" + e.optJSONArray("codes")).collect(Collectors.toList());
  }

  @Test public void bleLinkUsesAKnownLayoutOrTheChannelTheUserPicks() throws Exception {
    activate();
    // A known layout: service fff0 with its two characteristics is used without asking the page.
    car.attachBle(device, "fff0", "fff2", "fff1");
    connect("ble");
    await(() -> sampled().contains("010D"));
    call("NativeObd", "disconnect");
    String service = "0000abcd-0000-1000-8000-00805f9b34fb", write = "0000abc1-0000-1000-8000-00805f9b34fb";
    car.attachBle(device, service, write, "0000abc2-0000-1000-8000-00805f9b34fb", "0000abc3-0000-1000-8000-00805f9b34fb");
    RecordingWebView.scripts.clear();
    call("NativeObd", "connect", ADDRESS, "ble");
    // An unknown service with two candidate characteristics ends in error and lists two profiles
    // for the user to choose from.
    await(() -> !obd("bleProfiles").isEmpty() && phases(obd("status")).contains("error"));
    assertEquals(2, last(obd("bleProfiles")).optJSONArray("profiles").length());
    // The chosen profile is sent as [service, characteristic, characteristic], and the next
    // connect uses it.
    call("NativeObd", "setBleProfile", "[\"" + service + "\",\"0000abc3-0000-1000-8000-00805f9b34fb\",\"" + write + "\"]");
    call("NativeObd", "connect", ADDRESS, "ble");
    await(() -> sampled().contains("010D"));
  }

  @Test public void disconnectAndStopEndTheLink() throws Exception {
    activate();
    connect("classic");
    await(() -> phases(obd("status")).contains("live"));
    call("NativeObd", "disconnect");
    // Disconnect reports disconnected at once, and no samples follow.
    assertEquals("disconnected", lastPhase(obd("status")));
    assertNoMoreSamples();
    // Here one characteristic serves both roles.
    car.attachBle(device, "ffe0", "ffe1", "ffe1");
    RecordingWebView.scripts.clear();
    call("NativeObd", "connect", ADDRESS, "ble");
    await(() -> phases(obd("status")).contains("live"));
    // Pausing and stopping the activity also ends a live link.
    controller.pause().stop();
    assertEquals("disconnected", lastPhase(obd("status")));
    assertNoMoreSamples();
  }

  @Test public void permissionAndEnableResultsCarryOnTheWaitingScan() {
    activate();
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
    call("NativeObd", "scan", "classic");
    // A denied scan permission stops the scan at "permission".
    assertEquals("permission", lastPhase(obd("status")));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(adapter).setEnabled(false);
    // The grant arrays are empty; the granted permission comes from the shadow application, and
    // with the adapter off the controller asks to enable it.
    activity.onRequestPermissionsResult(ObdController.PERMISSIONS, new String[0], new int[0]);
    assertEquals("permission", lastPhase(obd("status")));
    Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
    shadowOf(adapter).setEnabled(true);
    // An OK from the enable request resumes the waiting scan.
    shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
    assertEquals("scanning", lastPhase(obd("status")));
  }
}

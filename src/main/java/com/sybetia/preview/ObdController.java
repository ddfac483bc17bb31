/*
 * Drives an ELM327-style OBD adapter over Bluetooth classic or BLE for one activity, and reports
 * everything to the listener as JSON events with a "type" field. Each public action first passes
 * activationAllowed. prepare then checks for an adapter, runtime permissions and Bluetooth being
 * on, and parks the continuation in pending until the activity calls permissionResult or
 * enableResult. A connect starts one worker thread. That thread opens the link, runs the ELM init
 * sequence, probes supported PIDs, then loops over polled commands and serves queued diagnostic
 * requests between reads. The generation counter binds each worker and its posted events to one
 * connection, and disconnect increments it so stale workers stop and their events are dropped.
 */
package com.sybetia.preview;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one Bluetooth classic/BLE transport and serialises every OBD request on a single
 * worker thread.
 */
public final class ObdController {
  /**
   * Receives every event; calls arrive through emit, either directly from the public methods or
   * from runnables posted to the main looper.
   */
  public interface Listener { void event(JSONObject payload); }

  /**
   * Request codes for the permission prompt and the enable-Bluetooth intent; matching results are
   * handled by permissionResult and enableResult.
   */
  public static final int PERMISSIONS = 301;
  public static final int ENABLE = 302;

  private final Activity activity;
  private final Listener listener;
  /**
   * Checked before every public action; when it reports false, the controller disconnects and
   * emits a "locked" status.
   */
  private final BooleanSupplier activated;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final BluetoothAdapter adapter;
  /**
   * Devices seen in the latest scan, keyed by address; connect accepts only addresses present
   * here, and each scan clears it.
   */
  private final Map<String, BluetoothDevice> found = new HashMap<>();
  /**
   * Written by disconnect and connect, and cleared by a posted runnable from the worker only if it
   * still holds that worker's link.
   */
  private volatile BluetoothLink link;
  /**
   * True only while a worker is in its polling loop; diagnostics refuses requests otherwise.
   */
  private volatile boolean ready;
  /**
   * Bumped by each disconnect; workers capture it and stop, and their queued events are discarded,
   * once it changes.
   */
  private volatile int generation;
  /**
   * Replaced as a whole by setPids; the worker copies it at the start of each polling round, so
   * edits apply without reconnecting.
   */
  private volatile List<String> wanted = Arrays.asList("010C", "010D", "0105", "0111", "0104", "ATRV", "015E");
  /**
   * At most one queued diagnostic request ("read" or "clear"): set with compareAndSet by
   * diagnostics, taken with getAndSet(null) by the worker.
   */
  private final AtomicReference<String> diagnostic = new AtomicReference<>();
  /**
   * Null or three normalised UUID strings; read only when connect builds a new link.
   */
  private volatile String[] bleProfile;
  private boolean scanning;
  private boolean scanBle;
  private boolean destroyed;
  private Runnable pending;
  private Thread worker;

  /**
   * adapter stays null when there is no Bluetooth service, which prepare reports as an error. The
   * receiver registered here must be released by destroy.
   */
  public ObdController(Activity activity, Listener listener, BooleanSupplier activated) {
    this.activity = activity;
    this.listener = listener;
    this.activated = activated;
    BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = manager == null ? null : manager.getAdapter();
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    // From API 33 a receiver export flag is mandatory when registering.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    else activity.registerReceiver(receiver, filter);
  }

  /**
   * Extra fields alternate key and value, for example json("scan", "active", true) gives
   * {"type":"scan","active":true}. A JSONException is swallowed and the partly built object is
   * returned.
   */
  private static JSONObject json(String type, Object... fields) {
    JSONObject object = new JSONObject();
    try {
      object.put("type", type);
      for (int i = 0; i < fields.length; i += 2) object.put((String) fields[i], fields[i + 1]);
    } catch (JSONException ignored) { }
    return object;
  }

  private void emit(JSONObject object) { if (!destroyed) listener.event(object); }
  /**
   * The generation is compared at delivery time on the main looper, so an event queued just before
   * a disconnect is still dropped.
   */
  private void emitFor(int gen, JSONObject object) { main.post(() -> { if (gen == generation) emit(object); }); }
  private void status(String phase, String message) { emit(json("status", "phase", phase, "message", message)); }
  /**
   * Refusal also clears any parked continuation and tears down scans and connections.
   */
  private boolean activationAllowed() {
    if (activated.getAsBoolean()) return true;
    pending = null;
    disconnect(false);
    status("locked", "请先激活 HIKIGAUGE Mobile / Activate HIKIGAUGE Mobile first");
    return false;
  }
  private void statusFor(int gen, String phase, String message) { emitFor(gen, json("status", "phase", phase, "message", message)); }

  /**
   * From API 31 scanning and connecting need the nearby-device permissions; earlier versions need
   * fine location instead.
   */
  private boolean permitted() {
    String[] requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
      ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
      : new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
    for (String item : requested) if (activity.checkSelfPermission(item) != PackageManager.PERMISSION_GRANTED) return false;
    return true;
  }

  /**
   * Checks run in order: activation, adapter, permissions, Bluetooth enabled. next runs
   * synchronously only when all pass; otherwise it replaces any earlier parked continuation.
   */
  private void prepare(Runnable next) {
    if (!activationAllowed()) return;
    if (adapter == null) { status("error", "此手机没有可用的蓝牙适配器"); return; }
    if (!permitted()) {
      pending = next;
      status("permission", "请允许附近设备权限；Android 11 及以前扫描还需定位权限");
      activity.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
        : new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSIONS);
      return;
    }
    if (!adapter.isEnabled()) {
      pending = next;
      status("permission", "请打开手机蓝牙");
      activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE);
      return;
    }
    next.run();
  }
  public void permissionResult() {
    Runnable next = pending; pending = null;
    // Goes back through prepare rather than running next, so the Bluetooth-enabled check still
    // happens after the grant.
    if (next != null && permitted()) prepare(next);
    else status("error", "蓝牙权限未获允许，可在系统设置中开启后重试");
  }
  public void enableResult() {
    Runnable next = pending; pending = null;
    if (!activationAllowed()) return;
    // Rechecks activation and permissions, since they may have changed while the enable dialog was
    // shown.
    if (next != null && permitted() && adapter != null && adapter.isEnabled()) next.run();
    else status("error", "手机蓝牙未打开");
  }

  /**
   * Ignored outside a scan. A device reported twice overwrites its map entry and is emitted again;
   * a blank or missing name gets a placeholder.
   */
  private void device(BluetoothDevice device, boolean paired) {
    if (!scanning || device == null) return;
    String address = device.getAddress();
    found.put(address, device);
    String rawName = device.getName();
    String name = rawName == null || rawName.trim().isEmpty() ? "未命名蓝牙设备" : rawName;
    emit(json("device", "address", address, "name", name, "paired", paired, "transport", scanBle ? "ble" : "classic"));
  }

  public void scan(String transport) {
    if (!activationAllowed()) return;
    // Any transport other than "ble" or "classic" is silently ignored.
    if (!transport.equals("ble") && !transport.equals("classic")) return;
    prepare(() -> {
      // Ends any connection and earlier scan before this scan state is set.
      disconnect(false);
      found.clear();
      scanBle = transport.equals("ble");
      scanning = true;
      emit(json("scan", "active", true));
      status("scanning", scanBle ? "正在扫描 BLE 设备…" : "正在扫描经典蓝牙；2S 请选 Android-Vlink");
      try {
        // Bonded devices are listed first and flagged as paired.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
          int deviceType = device.getType();
          // A BLE scan skips bonded classic-only devices and a classic scan skips LE-only ones;
          // dual-mode and unknown types appear in both.
          if (!(scanBle ? deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC : deviceType == BluetoothDevice.DEVICE_TYPE_LE)) {
            device(device, true);
          }
        }
        if (scanBle) {
          BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
          if (leScanner == null) throw new IllegalStateException("手机不支持 BLE 扫描");
          // A null filter reports every advertiser; low-latency mode finds devices fastest.
          leScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        } else if (!adapter.startDiscovery()) {
          throw new IllegalStateException("无法开始扫描，请确认蓝牙已打开");
        }
        // Caps the scan at 12 seconds; classic discovery can end earlier through
        // DISCOVERY_FINISHED.
        main.postDelayed(scanStop, 12000);
      } catch (RuntimeException problem) {
        // Still emits "scan inactive", because scanning was already true; the error status then
        // replaces the finished-scan message.
        stopScan(false);
        status("error", problem.getMessage() == null ? "扫描失败" : problem.getMessage());
      }
    });
  }

  /**
   * Kept as one instance so removeCallbacks can cancel the pending timeout.
   */
  private final Runnable scanStop = () -> stopScan(true);
  /**
   * Stops the platform scan whenever permission allows, even if no scan is flagged. Events are
   * emitted only if a scan was actually running, so repeated calls stay quiet.
   */
  private void stopScan(boolean report) {
    boolean wasScanning = scanning;
    scanning = false;
    main.removeCallbacks(scanStop);
    if (adapter != null && permitted()) {
      try {
        if (scanBle) {
          BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
          if (leScanner != null) leScanner.stopScan(scanCallback);
        } else adapter.cancelDiscovery();
      } catch (RuntimeException ignored) { }
    }
    if (!wasScanning) return;
    emit(json("scan", "active", false));
    if (report) status("disconnected", found.isEmpty()
      ? "没有发现设备，请检查 OBD 供电和蓝牙类型"
      : "扫描结束，请选择你的 OBD 适配器");
  }

  /**
   * Serves classic discovery only; broadcasts during a BLE scan or without permission are ignored.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!scanning || scanBle || !permitted()) return;
      String action = intent.getAction();
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        device(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE), false);
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) stopScan(true);
    }
  };

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override public void onScanResult(int type, ScanResult result) {
      // Posting to the main looper keeps scanning and found on one thread.
      main.post(() -> {
        if (!scanning || !scanBle || !permitted()) return;
        device(result.getDevice(), result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED);
      });
    }
    @Override public void onScanFailed(int error) {
      main.post(() -> {
        stopScan(false);
        status("error", "BLE 扫描失败：" + error + "。请稍后重试；旧版安卓还需打开定位开关。");
      });
    }
  };

  /**
   * The address must be well-formed and present in found, so a scan has to come first.
   */
  public void connect(String address, String transport) {
    if (!activationAllowed()) return;
    if (!BluetoothAdapter.checkBluetoothAddress(address)
        || (!transport.equals("ble") && !transport.equals("classic"))) return;
    BluetoothDevice device = found.get(address);
    if (device == null) { status("error", "请先扫描并从设备列表选择适配器"); return; }
    prepare(() -> {
      disconnect(false);
      // Read after disconnect has bumped the counter, so it identifies this attempt alone.
      int gen = generation;
      // The profile callback turns the UUID groups into a nested JSON array event for this
      // generation.
      BluetoothLink opened = new BluetoothLink(bleProfile, profile -> {
        JSONArray roles = new JSONArray();
        for (String[] group : profile) {
          JSONArray one = new JSONArray();
          for (String uuid : group) one.put(uuid);
          roles.put(one);
        }
        emitFor(gen, json("bleProfiles", "profiles", roles));
      });
      link = opened;
      status("connecting", "正在连接 " + (device.getName() == null ? "OBD 适配器" : device.getName()) + "；若弹出配对提示请在系统中完成");
      // After 25 seconds it closes the link and reports a timeout, but only if this attempt is
      // still current.
      Runnable stopAttempt = () -> { if (gen == generation && link == opened) { opened.close(); status("error", "连接超时，请检查配对与适配器供电"); } };
      main.postDelayed(stopAttempt, 25000);
      worker = new Thread(() -> {
        try {
          opened.open(activity, device, transport.equals("ble"));
          // Once open returns, each further step is bounded by its own exchange timeout.
          main.removeCallbacks(stopAttempt);
          if (gen != generation) return;
          statusFor(gen, "initializing", "蓝牙已连接，正在初始化 ELM327…");
          // The reset reply is not checked; each following setup command must answer with OK.
          opened.exchange("ATZ", 5000L);
          for (String command : new String[] { "ATE0", "ATL0", "ATS1", "ATH0", "ATSP0" }) {
            String answer = opened.exchange(command, 3000L).toUpperCase(Locale.ROOT);
            if (!answer.contains("OK")) throw new IOException("适配器不接受初始化命令 " + command);
          }
          statusFor(gen, "vehicle", "ELM 已就绪，正在等待车辆 ECU 响应…");
          Set<Integer> supportedPids = new LinkedHashSet<>();
          // Probes PID ranges 0x00, 0x20 ... 0xE0. The next range is requested only if the
          // previous results contain its base, e.g. 0x20 must be in the set before 0120 is sent.
          // The first probe gets 20 seconds and fails the connection; later ones stop probing
          // quietly.
          for (int base = 0; base <= 0xE0; base += 0x20) {
            if (base > 0 && !supportedPids.contains(base)) break;
            String command = ObdProtocol.command(base);
            int[] bitmap = ObdProtocol.payload(opened.exchange(command, base == 0 ? 20000L : 5000L), command);
            if (bitmap == null || bitmap.length != 4) {
              if (base == 0) throw new IOException("车辆没有返回支持的 PID，请打开点火开关并检查车型兼容性");
              break;
            }
            supportedPids.addAll(ObdProtocol.supported(base, bitmap));
          }
          JSONArray supportedArray = new JSONArray();
          for (int pid : supportedPids) supportedArray.put(ObdProtocol.command(pid));
          // ATRV reads adapter voltage, so it is offered regardless of the vehicle's PID list.
          supportedArray.put("ATRV");
          emitFor(gen, json("supported", "commands", supportedArray));
          // Whitespace and the prompt are stripped. Protocol numbers 6–9, B or C, optionally
          // prefixed with A for auto-detected, are treated as CAN when parsing trouble codes.
          String protocol = opened.exchange("ATDPN", 3000L).replaceAll("[\\s>]", "").toUpperCase(Locale.ROOT);
          boolean canProtocol = protocol.matches("A?[6789BC]");
          emitFor(gen, json("connectionInfo", "protocol", protocol));
          ready = true;
          long lastVehicleData = SystemClock.elapsedRealtime();
          boolean firstLive = true;
          ObdPollScheduler scheduler = new ObdPollScheduler();
          ObdLiveReader liveReader = new ObdLiveReader(protocol);
          // Ends when the generation changes, the thread is interrupted, or an exception is
          // thrown.
          while (gen == generation && !Thread.currentThread().isInterrupted()) {
            // Each round filters a copy of wanted against the supported PIDs; an empty result
            // fails the connection.
            List<String> batch = ObdProtocol.polling(new ArrayList<>(wanted), supportedPids);
            if (batch.isEmpty()) throw new IOException("此车辆未报告本版本可读取的仪表 PID");
            String command = scheduler.next(batch, SystemClock.elapsedRealtime());
            // Nothing is due yet, so back off briefly instead of spinning.
            if (command == null) { Thread.sleep(20); continue; }
            if (gen != generation) break;
            // Diagnostics run between live reads on this same thread, so they never overlap a poll
            // on the link.
            String requestedDiagnostic = diagnostic.getAndSet(null);
            if (requestedDiagnostic != null) {
              emitFor(gen, json("diagnostic", "phase", "busy"));
              try {
                if ("clear".equals(requestedDiagnostic)) {
                  ObdDiagnostics.clear(opened::exchange);
                  emitFor(gen, json("diagnostic", "phase", "cleared"));
                }
                // Services 03, 07 and 0A (stored, pending and permanent codes) are read one by
                // one; a failure in one is reported and the rest still run. A failed clear skips
                // all three through the outer catch.
                for (String service : new String[] { "03", "07", "0A" }) {
                  try {
                    String answer = opened.exchange(service, 10000L);
                    List<String> codes = ObdDiagnostics.parse(answer, service, canProtocol);
                    JSONArray codeArray = new JSONArray();
                    for (String code : codes) codeArray.put(code);
                    emitFor(gen, json("diagnostic", "phase", "result", "service", service, "codes", codeArray));
                  } catch (IOException unsupported) {
                    emitFor(gen, json("diagnostic", "phase", "unsupported", "service", service, "message", unsupported.getMessage()));
                  }
                }
              } catch (IOException problem) {
                emitFor(gen, json("diagnostic", "phase", "error", "message", problem.getMessage()));
              } finally {
                emitFor(gen, json("diagnostic", "phase", "done"));
                // Resets the stall clock so time spent on diagnostics does not count toward the
                // 15-second limit.
                lastVehicleData = SystemClock.elapsedRealtime();
              }
            }
            long startedAt = SystemClock.elapsedRealtime();
            String reply;
            try {
              reply = liveReader.read(opened::exchange, command);
            } catch (IOException problem) {
              // Prefixes the command to the message; the exception ends the connection.
              throw new IOException(command + "：" + problem.getMessage(), problem);
            }
            int[] bytes = ObdProtocol.payload(reply, command);
            long finishedAt = SystemClock.elapsedRealtime();
            // Tells the scheduler whether the reply decoded, which it can use when timing later
            // requests.
            scheduler.completed(command, bytes != null, finishedAt);
            JSONArray byteArray = new JSONArray();
            if (bytes != null) for (int value : bytes) byteArray.put(value);
            // The reply is flattened to one line and cut to 160 characters for the event.
            String cleanReply = reply.replaceAll("[\\r\\n]+", " ").trim();
            emitFor(gen, json("sample", "command", command,
              "wireCommand", liveReader.wireCommand(),
              "bytes", byteArray,
              "elapsedMs", finishedAt - startedAt,
              "reply", cleanReply.substring(0, Math.min(160, cleanReply.length()))));
            // Only decoded non-ATRV replies count as vehicle data. If voltage keeps answering but
            // the ECU stays silent for over 15000 ms, the connection fails.
            if (bytes != null && !command.equals("ATRV")) {
              lastVehicleData = SystemClock.elapsedRealtime();
              if (firstLive) { statusFor(gen, "live", "已收到车辆数据 · 实时读取中"); firstLive = false; }
            } else if (SystemClock.elapsedRealtime() - lastVehicleData > 15000) {
              throw new IOException("车辆连续没有返回数据，请检查点火状态后重新连接");
            }
          }
        } catch (Exception failed) {
          if (gen == generation) statusFor(gen, "error", failed.getMessage() == null ? "连接失败，请重新连接" : failed.getMessage());
        } finally {
          // ready is cleared only if no newer connection has started, so a newer worker's state is
          // left intact.
          if (gen == generation) ready = false;
          main.removeCallbacks(stopAttempt);
          opened.close();
          // Runs on the main looper and clears link only if it still points at this worker's link.
          main.post(() -> { if (link == opened) link = null; });
        }
      }, "OBD-poll");
      worker.start();
    });
  }

  public void diagnostics(boolean clear) {
    if (!activationAllowed()) return;
    if (!ready) {
      emit(json("diagnostic", "phase", "error", "message", "请先连接车辆 / Connect to the vehicle first"));
    } else if (diagnostic.compareAndSet(null, clear ? "clear" : "read")) {
      emit(json("diagnostic", "phase", "busy"));
    }
  }

  public void setPids(String commands) {
    // Input over 4096 characters, or malformed JSON, leaves wanted unchanged. Only the first 30
    // entries are read and invalid commands are dropped.
    if (commands == null || commands.length() > 4096) return;
    try {
      JSONArray requested = new JSONArray(commands);
      List<String> list = new ArrayList<>();
      for (int i = 0; i < Math.min(requested.length(), 30); i++) {
        String item = requested.optString(i);
        if (ObdProtocol.isReadCommand(item)) list.add(item);
      }
      wanted = list;
    } catch (JSONException ignored) { }
  }

  /**
   * An empty array clears the profile. Exactly three parseable UUIDs replace it in normalised
   * form; anything else is ignored. Takes effect at the next connect.
   */
  public void setBleProfile(String json) {
    if (json == null || json.length() > 512) return;
    try {
      JSONArray array = new JSONArray(json);
      if (array.length() == 0) { bleProfile = null; return; }
      if (array.length() != 3) return;
      String[] uuids = new String[3];
      for (int i = 0; i < 3; i++) uuids[i] = UUID.fromString(array.getString(i)).toString();
      bleProfile = uuids;
    } catch (Exception ignored) { }
  }
  public void disconnect(boolean announce) {
    // Incremented first, so the worker and its queued events see the change before the link closes
    // under them.
    generation++;
    ready = false;
    diagnostic.set(null);
    pending = null;
    stopScan(false);
    BluetoothLink old = link;
    link = null;
    if (old != null) old.close();
    // Interrupting ends sleeps and the loop check; the worker's finally then closes the link it
    // owns.
    if (worker != null) { worker.interrupt(); worker = null; }
    if (announce) status("disconnected", "蓝牙已断开，仪表数据已清空");
  }
  /**
   * Does nothing when idle, so no "disconnected" status is emitted needlessly.
   */
  public void background() { if (link != null || scanning) disconnect(true); }
  public void destroy() {
    // destroyed blocks all later emits, and clearing the handler drops posted events and timeouts.
    // Unregistering a second time throws, so call this once.
    disconnect(false); destroyed = true; main.removeCallbacksAndMessages(null);
    activity.unregisterReceiver(receiver);
  }
}

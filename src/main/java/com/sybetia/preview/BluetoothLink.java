/*
 * Connects to an ELM-style adapter over either classic Bluetooth RFCOMM or BLE GATT, feeding
 * incoming bytes to ElmChannel through receive and reporting errors through failed. For RFCOMM,
 * open connects the socket and starts a daemon reader thread. For BLE, open starts a GATT
 * connection and blocks on the ready latch while the callback discovers services, picks a
 * notify/write characteristic pair (the preferred one, a known layout, or a single discovered
 * candidate) and enables notifications; failSetup also releases the latch so open can report
 * setupError. write sends each command to the socket stream or as one GATT write whose result
 * arrives through the writes queue, and close sets the closed flag checked by the callbacks and
 * reader loop.
 */
package com.sybetia.preview;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BluetoothLink extends ElmChannel {
    /**
     * Receives the candidate {service, notify, write} UUID triples when automatic selection cannot
     * settle on one channel; each entry has the same layout as preferred.
     */
    public interface ProfilesListener {
        void found(List<String[]> profiles);
    }
    private volatile BluetoothSocket socket;
    private volatile BluetoothGatt gatt;
    /**
     * tx is the write characteristic and rx the notify/indicate one; subscribe sets both together,
     * and the callbacks compare by identity to ignore other characteristics.
     */
    private volatile BluetoothGattCharacteristic tx, rx;
    /**
     * Counted down when notifications are enabled, on any setup failure, or on close, so open must
     * inspect setupError and tx after awaiting to tell these apart.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Carries onCharacteristicWrite statuses to the thread blocked in write; close offers -1 so a
     * pending wait ends without success, and offer drops statuses beyond two instead of blocking
     * the callback.
     */
    private final BlockingQueue<Integer> writes = new ArrayBlockingQueue<>(2);
    private volatile boolean closed;
    private volatile String setupError;
    /**
     * Null selects automatic detection; otherwise a {service, notify, write} triple that must be
     * present and usable exactly as given.
     */
    private final String[] preferred;
    private final ProfilesListener profileListener;

    public BluetoothLink(String[] preferred, ProfilesListener profileListener) {
        this.preferred = preferred;
        this.profileListener = profileListener;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        // A non-success status or a disconnect ends setup; on connect, service discovery is
        // started and continues in onServicesDiscovered.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (closed) return;
            if (status != BluetoothGatt.GATT_SUCCESS || state == BluetoothGatt.STATE_DISCONNECTED)
                failSetup("BLE 已断开，状态码 " + status);
            else if (state == BluetoothGatt.STATE_CONNECTED && !g.discoverServices())
                failSetup("无法发现 BLE 服务");
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (closed) return;
            if (status != BluetoothGatt.GATT_SUCCESS) { failSetup("读取 BLE 服务失败：" + status); return; }
            // Known adapter layouts: {service, notify characteristic, write characteristic}
            String[][] known = {{"18f0","2af0","2af1"},{"fff0","fff1","fff2"},{"fff0","fff1","fff1"},{"ffe0","ffe1","ffe1"},
                {"6e400001-b5a3-f393-e0a9-e50e24dcca9e","6e400003-b5a3-f393-e0a9-e50e24dcca9e","6e400002-b5a3-f393-e0a9-e50e24dcca9e"}};
            // An explicit choice never falls back to the known layouts or discovery, so a wrong
            // choice fails instead of silently picking another channel.
            if (preferred != null) {
                if (!subscribe(g, preferred)) failSetup("所选 BLE 通道在此设备上不可用，请重新选择自动识别");
                return;
            }
            // Layouts are tried in order and the first that subscribes wins, so on a device
            // offering both, {fff0,fff1,fff2} beats {fff0,fff1,fff1}.
            for (String[] p : known) if (subscribe(g, p)) return;
            // Collect candidate notify/write pairs, skipping standard SIG services other than 18f0
            List<String[]> found = new ArrayList<>();
            for (BluetoothGattService s : g.getServices()) {
                String su = s.getUuid().toString();
                // Short SIG UUIDs expand to the form 000018xx-..., e.g. "18f0" becomes
                // "000018f0-0000-1000-8000-00805f9b34fb", so such services are skipped except
                // 18f0. Each notify characteristic with a 2902 descriptor is paired with every
                // writable one in the same service, itself included, up to 64 entries.
                if (!su.startsWith("000018") || su.startsWith("000018f0"))
                    for (BluetoothGattCharacteristic a : s.getCharacteristics()) if ((a.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0 && a.getDescriptor(uuid("2902")) != null)
                        for (BluetoothGattCharacteristic b : s.getCharacteristics()) if ((b.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 && found.size() < 64)
                            found.add(new String[]{su, a.getUuid().toString(), b.getUuid().toString()});
            }
            // Only a single candidate is tried automatically; otherwise the listener gets the
            // list, possibly empty, and setup fails so the user can reconnect with a preferred
            // triple.
            if (found.size() == 1 && subscribe(g, found.get(0))) return;
            profileListener.found(found);
            failSetup(found.isEmpty() ? "设备没有可用的 BLE 串口收发通道；请确认它是 BLE OBD 适配器" : "发现多个 BLE 收发通道，请在设备页选择后重连");
        }
        // Returns false without enabling anything when the triple does not fit this device,
        // letting the caller try the next one; once local notification is enabled it returns true
        // even if the descriptor write cannot start, in which case failSetup has already run.
        private boolean subscribe(BluetoothGatt g, String[] p) {
            BluetoothGattService s = g.getService(uuid(p[0])); if (s == null) return false;
            BluetoothGattCharacteristic a = s.getCharacteristic(uuid(p[1])), b = s.getCharacteristic(uuid(p[2]));
            if (a == null || b == null) return false;
            int ap = a.getProperties(), bp = b.getProperties();
            if ((ap & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) == 0 || (bp & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0) return false;
            BluetoothGattDescriptor d = a.getDescriptor(uuid("2902")); if (d == null || !g.setCharacteristicNotification(a, true)) return false;
            tx = b; rx = a;
            // Notify is chosen when both notify and indicate are supported; completion is reported
            // in onDescriptorWrite, which releases ready.
            d.setValue((ap & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (!g.writeDescriptor(d)) failSetup("无法启用 BLE 通知");
            return true;
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (closed) return; if (status != BluetoothGatt.GATT_SUCCESS) failSetup("BLE 通知订阅失败：" + status); else ready.countDown();
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // On API 33 and later the overload with a value argument handles data, so this one
            // acts only on older versions; the copy detaches the bytes passed to receive from the
            // characteristic's value array.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !closed && c == rx) { byte[] v = c.getValue(); if (v != null) receive(Arrays.copyOf(v, v.length)); }
        }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { if (!closed && c == rx && v != null) receive(v); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Only results for tx are queued, so write never consumes a status for another
            // characteristic.
            if (!closed && c == tx) writes.offer(status);
        }
    };

    // Expands a 16-bit short UUID onto the Bluetooth base UUID
    private static UUID uuid(String value) { return UUID.fromString(value.length() == 4 ? "0000" + value + "-0000-1000-8000-00805f9b34fb" : value); }

    /**
     * Blocks until the link is usable or throws; closed is rechecked after each blocking step so a
     * close from another thread while connecting becomes a cancellation.
     */
    public void open(Context context, BluetoothDevice d, boolean ble) throws IOException {
        if (closed) throw new IOException("连接已取消");
        if (!ble) {
            // "1101" expands to the standard Serial Port Profile UUID.
            socket = d.createRfcommSocketToServiceRecord(uuid("1101"));
            if (closed) { socket.close(); throw new IOException("连接已取消"); }
            socket.connect();
            Thread reader = new Thread(() -> {
                try {
                    InputStream in = socket.getInputStream(); byte[] buffer = new byte[1024];
                    // Each chunk is copied to exactly n bytes; end of stream leaves the loop and
                    // reports a disconnect unless the link was closed deliberately.
                    while (!closed) { int n = in.read(buffer); if (n == -1) break; receive(Arrays.copyOf(buffer, n)); }
                    if (!closed) failed(new IOException("蓝牙连接已断开"));
                } catch (IOException e) { if (!closed) failed(e); }
            }, "OBD-SPP-reader");
            reader.setDaemon(true); reader.start();
        } else {
            gatt = d.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (closed) { close(); throw new IOException("连接已取消"); }
            if (gatt == null) throw new IOException("无法建立 BLE 连接");
            // The 20-second limit covers connection, service discovery and the descriptor write
            // together.
            try { if (!ready.await(20, TimeUnit.SECONDS)) throw new IOException("BLE 服务或通知订阅超时"); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("连接已取消", e); }
            // ready also opens on failure and on close, so a stored setupError is reported first
            // and a null tx means no channel was subscribed.
            if (closed || setupError != null || tx == null) throw new IOException(setupError != null ? setupError : "连接已取消");
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
    }

    /**
     * setupError is set before countDown so open sees it once await returns.
     */
    private void failSetup(String message) { setupError = message; failed(new IOException(message)); ready.countDown(); }

    @Override protected void write(byte[] data) throws IOException {
        if (closed) throw new IOException("蓝牙已断开");
        // An RFCOMM link writes straight to the stream; only the BLE path waits for a write
        // result.
        if (socket != null) { socket.getOutputStream().write(data); socket.getOutputStream().flush(); return; }
        BluetoothGattCharacteristic c = tx; BluetoothGatt g = gatt; if (c == null || g == null) throw new IOException("BLE 尚未就绪");
        // 20 bytes fits the default ATT payload; stale statuses are cleared before starting so the
        // poll below sees only this write's result.
        if (data.length > 20) throw new IOException("BLE 指令过长"); writes.clear();
        // Write with response is used when the characteristic supports it, otherwise write without
        // response.
        int type = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) started = g.writeCharacteristic(c, data, type) == BluetoothGatt.GATT_SUCCESS;
        else { c.setWriteType(type); c.setValue(data); started = g.writeCharacteristic(c); }
        if (!started) throw new IOException("BLE 写入未能启动");
        // Waits up to 4 seconds; a timeout, the -1 from close, or any non-success status all fail
        // the write.
        try { Integer status = writes.poll(4, TimeUnit.SECONDS); if (status == null || status != BluetoothGatt.GATT_SUCCESS) throw new IOException("BLE 写入失败或超时"); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("连接已取消", e); }
    }

    @Override public void close() {
        // closed is set first so callbacks and the reader stop, then waiters in exchange, open and
        // write are woken before resources are released; a SecurityException from disconnect is
        // ignored so close still finishes.
        closed = true; failed(new IOException("连接已关闭")); ready.countDown(); writes.offer(-1);
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
        BluetoothGatt g = gatt; if (g != null) { try { g.disconnect(); } catch (SecurityException ignored) {} g.close(); }
    }
}

/*
 * Stand-in for a device: an ELM327 OBD-II adapter and the car behind it. It is not the adapter's
 * firmware; it answers the commands that the app sends from a car state that its caller gives
 * (Mode 01 PID data bytes, stored, pending and permanent trouble codes, battery volts, protocol),
 * over Robolectric's Bluetooth: the classic socket that BluetoothDevice hands out, or a GATT
 * service whose write characteristic is answered by notifications.
 */
package elm327;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Elm327Car {
  /** Mode 01 PID to its data bytes. */
  public final Map<Integer, int[]> pids = new ConcurrentHashMap<>();
  public final List<String> stored = new CopyOnWriteArrayList<>();
  public final List<String> pending = new CopyOnWriteArrayList<>();
  public final List<String> permanent = new CopyOnWriteArrayList<>();
  public volatile double volts = 12.6;
  /** ELM protocol number: 1-5 are older buses, 6 and up CAN. */
  public volatile int protocol = 6;
  /** Every command received, in order. */
  public final List<String> received = new CopyOnWriteArrayList<>();

  private boolean echo = true, spaces = true, linefeeds = true, automatic = true;

  /** The reply to one command line, ending with the prompt. */
  public synchronized String answer(String line) {
    // A bare carriage return arrives here as an empty command and gets "?", whereas a real ELM327
    // repeats the previous command.
    String command = line.trim().toUpperCase(Locale.ROOT);
    received.add(command);
    String end = linefeeds ? "\r\n" : "\r";
    List<String> lines = reply(command.replace(" ", ""), command);
    StringBuilder out = new StringBuilder(echo ? line + end : "");
    for (String one : lines) out.append(one).append(end);
    return out.append(end).append('>').toString();
  }

  private List<String> reply(String compact, String command) {
    if (compact.equals("ATZ")) { echo = true; spaces = true; linefeeds = true; automatic = true; return List.of("", "ELM327 v1.5"); }
    if (compact.matches("ATE[01]")) { echo = compact.endsWith("1"); return List.of("OK"); }
    if (compact.matches("ATL[01]")) { linefeeds = compact.endsWith("1"); return List.of("OK"); }
    if (compact.matches("ATS[01]")) { spaces = compact.endsWith("1"); return List.of("OK"); }
    // Replies never carry headers, whatever ATH sets, unlike a real ELM327, which prints each
    // ECU's header bytes when headers are on.
    if (compact.matches("ATH[01]")) return List.of("OK");
    // ATSP changes only whether ATDPN reports automatic. The protocol number stays as the caller
    // set it, whereas a real adapter switches to the protocol it is asked for.
    if (compact.matches("ATSP[0-9A-C]")) { automatic = compact.endsWith("0"); return List.of("OK"); }
    if (compact.equals("ATDPN")) return List.of((automatic ? "A" : "") + Integer.toHexString(protocol).toUpperCase(Locale.ROOT));
    if (compact.equals("ATRV")) return List.of(String.format(Locale.ROOT, "%.1fV", volts));
    if (command.matches("01[0-9A-F]{2}( [1-9])?")) return List.of(mode01(Integer.parseInt(command.substring(2, 4), 16)));
    if (compact.equals("03")) return codes(0x43, stored);
    if (compact.equals("07")) return codes(0x47, pending);
    if (compact.equals("0A")) return codes(0x4A, permanent);
    if (compact.equals("04")) { stored.clear(); pending.clear(); return List.of(bytes(new int[] { 0x44 })); }
    return List.of("?");
  }

  private String mode01(int pid) {
    int[] data = pids.get(pid);
    if (pid % 0x20 == 0) {
      long bits = 0;
      // The last bit also says that the next range has PIDs.
      for (int held : pids.keySet()) if (held > pid) bits |= 1L << (32 - Math.min(0x20, held - pid));
      if (bits == 0 && pid > 0) return "NO DATA";
      data = new int[] { (int) (bits >> 24) & 0xFF, (int) (bits >> 16) & 0xFF, (int) (bits >> 8) & 0xFF, (int) bits & 0xFF };
    }
    if (data == null) return "NO DATA";
    int[] message = new int[data.length + 2];
    message[0] = 0x41; message[1] = pid;
    System.arraycopy(data, 0, message, 2, data.length);
    return bytes(message);
  }

  /** Trouble codes as their two-byte words: P/C/B/U in the top two bits, then four hex digits. */
  private List<String> codes(int header, List<String> list) {
    List<Integer> words = new ArrayList<>();
    for (String code : list) words.add(("PCBU".indexOf(code.charAt(0)) << 14) | Integer.parseInt(code.substring(1), 16));
    List<String> lines = new ArrayList<>();
    if (protocol < 6) {
      // Older buses: three codes a line, padded with zero words, no count byte.
      for (int i = 0; i == 0 || i < words.size(); i += 3) {
        int[] line = new int[7]; line[0] = header;
        for (int j = 0; j < 3 && i + j < words.size(); j++) { line[1 + 2 * j] = words.get(i + j) >> 8; line[2 + 2 * j] = words.get(i + j) & 0xFF; }
        lines.add(bytes(line));
      }
      return lines;
    }
    int[] message = new int[2 + 2 * words.size()];
    message[0] = header; message[1] = words.size();
    for (int i = 0; i < words.size(); i++) { message[2 + 2 * i] = words.get(i) >> 8; message[3 + 2 * i] = words.get(i) & 0xFF; }
    if (message.length <= 7) return List.of(bytes(message));
    // CAN multi-frame reply: the length, then numbered frames of six and then seven bytes, the last
    // one padded with zero bytes as the ECU sends it.
    lines.add(String.format(Locale.ROOT, "%03X", message.length));
    for (int start = 0, frame = 0; start < message.length; start += frame == 0 ? 6 : 7, frame++) {
      int[] part = Arrays.copyOfRange(message, start, start + (frame == 0 ? 6 : 7));
      lines.add(Integer.toHexString(frame % 16).toUpperCase(Locale.ROOT) + ": " + bytes(part));
    }
    return lines;
  }

  private String bytes(int[] values) {
    StringBuilder out = new StringBuilder();
    for (int value : values) {
      if (out.length() > 0 && spaces) out.append(' ');
      out.append(String.format(Locale.ROOT, "%02X", value));
    }
    return out.toString();
  }

  /** Gathers written bytes into command lines, ended by a carriage return. */
  private final class LineReader {
    private final StringBuilder line = new StringBuilder();
    void feed(byte[] data, Consumer<String> reply) {
      for (byte b : data) {
        if (b != '\r') { line.append((char) b); continue; }
        String command = line.toString(); line.setLength(0);
        reply.accept(answer(command));
      }
    }
  }

  /** Answers on the classic socket that Robolectric's BluetoothDevice hands out. */
  public void attachClassic(BluetoothDevice device) throws IOException {
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    InputStream commands = shadowOf(socket).getOutputStreamSink();
    OutputStream replies = shadowOf(socket).getInputStreamFeeder();
    Thread adapter = new Thread(() -> {
      LineReader reader = new LineReader();
      byte[] buffer = new byte[256];
      try {
        for (int read; (read = commands.read(buffer)) != -1;) {
          reader.feed(Arrays.copyOf(buffer, read), text -> {
            try { replies.write(text.getBytes(StandardCharsets.US_ASCII)); replies.flush(); }
            catch (IOException closed) { throw new IllegalStateException(closed); }
          });
        }
      } catch (IOException | IllegalStateException closed) { }
    }, "ELM327-stand-in");
    adapter.setDaemon(true);
    adapter.start();
  }

  private static UUID uuid(String value) {
    return UUID.fromString(value.length() == 4 ? "0000" + value + "-0000-1000-8000-00805f9b34fb" : value);
  }

  /**
   * Answers over BLE: one service with the given write characteristic and notify characteristics
   * (each with its 2902 descriptor; a UUID in both is one characteristic). Replies go out as
   * notifications of at most 20 bytes on the characteristic that the app subscribed to.
   */
  public void attachBle(BluetoothDevice device, String service, String write, String... notify) {
    shadowOf(device).setGattConnectionInterceptor(gatt -> {
      BluetoothGattService gattService = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
      ShadowBluetoothGatt shadow = shadowOf(gatt);
      BluetoothGattCharacteristic writer = null;
      for (String one : notify) {
        int properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY | (one.equals(write) ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(one), properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(characteristic);
        shadow.allowCharacteristicNotification(characteristic);
        if (one.equals(write)) writer = characteristic;
      }
      if (writer == null) {
        writer = new BluetoothGattCharacteristic(uuid(write), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        gattService.addCharacteristic(writer);
      }
      shadow.addDiscoverableService(gattService);
      BluetoothGattCharacteristic input = writer;
      BluetoothGattCallback app = shadow.getGattCallback();
      LineReader reader = new LineReader();
      BluetoothGattCharacteristic[] subscribed = new BluetoothGattCharacteristic[1];
      // The adapter's side of the link: the app's callback hears everything, and writes to the
      // input characteristic are answered as notifications.
      shadow.setGattCallback(new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
          // Any descriptor write counts as a subscription, whatever value it carries. So writing
          // the value that turns notifications off still leaves replies flowing, unlike a real
          // peripheral.
          subscribed[0] = d.getCharacteristic(); app.onDescriptorWrite(g, d, status);
        }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
          app.onCharacteristicWrite(g, c, status);
          // Before any descriptor write, written commands are dropped: they are not answered, not
          // recorded in received, and not applied to settings, while a real adapter would still
          // act on them.
          if (c == input && subscribed[0] != null) reader.feed(c.getValue(), text -> {
            byte[] all = text.getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < all.length; i += 20)
              app.onCharacteristicChanged(g, subscribed[0], Arrays.copyOfRange(all, i, Math.min(all.length, i + 20)));
          });
        }
      });
      new Thread(() -> shadow.notifyConnection(device.getAddress()), "ELM327-BLE-stand-in").start();
    });
  }
}

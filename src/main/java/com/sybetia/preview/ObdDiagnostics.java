/*
 * Turns ELM-style text replies to diagnostic modes 03, 07 and 0A into trouble-code strings such as
 * "P0133", and clears stored codes once the vehicle is confirmed stopped. parse splits the reply
 * into lines and rebuilds numbered CAN frames into one payload using the length line that comes
 * before them. It also collects single-line payloads that start with the mode's reply header. Each
 * payload is then decoded in four-digit steps into codes, keeping first-seen order and dropping
 * duplicates. clear reads speed and RPM through ObdProtocol.payload before it sends mode 04.
 */
package com.sybetia.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Parses Mode 03/07/0A replies while rejecting partial or truncated responses. */
public final class ObdDiagnostics {
  public interface Channel { String exchange(String command, int timeoutMs) throws IOException; }

  private ObdDiagnostics() {}
  public static List<String> parse(String response, String mode, boolean count) throws IOException {
    if (!Arrays.asList("03", "07", "0A").contains(mode) || response == null) throw new IOException("Invalid diagnostic response");
    // The reply header is the mode plus 0x40, so "03" gives "43" and "0A" gives "4A".
    String header = String.format(Locale.ROOT, "%02X", Integer.parseInt(mode, 16) + 0x40);
    List<String> payloads = new ArrayList<>();
    StringBuilder multiline = null; int expected = 0, nextFrame = 0;
    // Splitting on CR, LF and the '>' prompt gives one entry per adapter line. Lines that match no
    // branch below, such as echoes or status text, are skipped.
    for (String raw : response.toUpperCase(Locale.ROOT).split("[\\r\\n>]+")) {
      String compact = raw.replaceAll("\\s", "");
      // ELM reports the complete CAN response length before numbered frames.
      if (compact.matches("[0-9A-F]{3}")) {
        // A length line that arrives while frames are still being collected means the previous
        // reply ended short. Without a length line, expected stays 0 and the buffer never
        // completes, so the check after the loop rejects the reply.
        if (multiline != null) throw new IOException("Incomplete diagnostic reply"); expected = Integer.parseInt(compact, 16);
      } else if (compact.matches("[0-9A-F]:[0-9A-F]+")) {
        int frame = Integer.parseInt(compact.substring(0, 1), 16);
        if (frame == 0 && multiline == null) { multiline = new StringBuilder(); nextFrame = 0; }
        // Frame numbers wrap from F back to 0 inside one reply. Any skipped, repeated or orphan
        // frame aborts the parse.
        if (multiline == null || frame != nextFrame % 16) throw new IOException("Diagnostic frame sequence error");
        multiline.append(compact.substring(2)); nextFrame++;
        // expected counts bytes, so it needs twice as many hex digits. For example, "014" is 20
        // bytes, which is 40 digits. Padding bytes of the last frame past that length are cut off.
        if (expected > 0 && multiline.length() >= expected * 2) {
          multiline.setLength(expected * 2);
          payloads.add(multiline.toString()); multiline = null; expected = 0;
        }
      } else if (compact.startsWith(header) && compact.matches("[0-9A-F]+")) payloads.add(compact);
      else if (compact.startsWith("7F") || compact.contains("ERROR") || compact.contains("STOPPED") || compact.contains("UNABLE")) throw new IOException("ECU did not accept diagnostic command");
    }
    if (multiline != null || payloads.isEmpty()) throw new IOException("No complete diagnostic reply / not supported");
    Set<String> codes = new LinkedHashSet<>();
    for (String payload : payloads) {
      // Payloads rebuilt from frames are checked for the header here too. An odd digit count would
      // leave half a byte.
      if (!payload.startsWith(header) || payload.length() % 2 != 0) throw new IOException("Invalid diagnostic payload");
      int start = 2, end = payload.length();
      if (count) {
        // Each counted DTC takes four hex digits after the two-digit count.
        if (payload.length() < 4) throw new IOException("Missing DTC count"); int dtcChars = Integer.parseInt(payload.substring(2, 4), 16) * 4;
        // Digits past the counted codes may only be zero padding.
        if (4 + dtcChars > payload.length()) throw new IOException("Truncated DTC list"); if (4 + dtcChars < payload.length()) for (int i = 4 + dtcChars; i < payload.length(); i++) if (payload.charAt(i) != '0') throw new IOException("Unexpected DTC padding");
        start = 4; end = 4 + dtcChars;
      }
      if ((end - start) % 4 != 0) throw new IOException("Truncated DTC pair");
      // Bits 15–14 pick the letter and bits 13–12 the first digit. For example, 0xC123 gives 'U',
      // then 0, then "123", so "U0123". A zero pair is padding and is skipped.
      for (int i = start; i < end; i += 4) { int value = Integer.parseInt(payload.substring(i, i + 4), 16); if (value != 0) codes.add("PCBU".charAt(value >> 14) + Integer.toString((value >> 12) & 0x3) + String.format(Locale.ROOT, "%03X", value & 0x0fff)); }
    }
    return new ArrayList<>(codes);
  }
  public static void clear(Channel channel) throws IOException {
    int[] speed = ObdProtocol.payload(channel.exchange("010D", 5000), "010D");
    int[] rpm = ObdProtocol.payload(channel.exchange("010C", 5000), "010C");
    // The reply must hold exactly one zero speed byte and two zero RPM bytes. A missing or short
    // reply gives null and also blocks clearing.
    if (speed == null || speed.length != 1 || speed[0] != 0 || rpm == null || rpm.length != 2 || rpm[0] != 0 || rpm[1] != 0)
      throw new IOException("请停车熄火并保持点火开关开启；必须确认车速和转速为 0 / Stop vehicle and engine, ignition ON; valid zero speed/RPM required");
    String cleared = channel.exchange("04", 10000).toUpperCase(Locale.ROOT);
    boolean acknowledged = false; for (String raw : cleared.split("[\\r\\n>]+")) {
      // "44" may be followed by zero pairs. A rejection on any line still throws, even after an
      // acknowledgement was seen.
      String line = raw.replaceAll("\\s", ""); if (line.matches("44(?:00)*")) acknowledged = true; if (line.startsWith("7F") || line.contains("ERROR") || line.contains("STOPPED")) throw new IOException("Clear command rejected / 清除指令未被接受");
    }
    if (!acknowledged) throw new IOException("No clear acknowledgement; result unknown / 未收到清除确认，结果未知");
  }
}

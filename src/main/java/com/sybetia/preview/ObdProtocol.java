/*
 * Decodes Mode 01 and ATRV replies into byte arrays, expands Mode 01 support bit maps into PID
 * sets, and builds the polling list from them. payload skips lines that are not for the requested
 * PID or too short for it, and returns the first acceptable line. supported reads the four bytes
 * of a support reply as 32 flags. polling filters the subscribed commands against that set.
 */
package com.sybetia.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Parses the body that follows searching for the requested Mode 01 response id. */
public final class ObdProtocol {
  private ObdProtocol() {}

  public static boolean isReadCommand(String command) {
    // Only uppercase hex is accepted, so "010c" is rejected.
    return command != null && (command.matches("01[0-9A-F]{2}") || command.equals("ATRV"));
  }

  public static int[] payload(String response, String command) {
    if (!isReadCommand(command) || response == null) {
      return null;
    }
    if (command.equals("ATRV")) {
      for (String raw : response.toUpperCase(Locale.ROOT).split("[\\r\\n>]+")) {
        String value = raw.trim();
        if (value.matches("[0-9]{1,2}\\.[0-9]{1,3}\\s*V")) {
          int millivolts = (int) Math.round(Double.parseDouble(value.replace("V", "").trim()) * 1000D);
          // The voltage is split into high and low bytes. For example, "12.6V" is 12600 mV, which
          // gives 49 and 56. Readings above 60 V are ignored.
          if (millivolts <= 60000) return new int[] { millivolts / 256, millivolts % 256 };
        }
      }
      return null;
    }
    // For example, "010C" looks for lines starting with "410C".
    String needle = "41" + command.substring(2);
    for (String raw : response.toUpperCase(Locale.ROOT).split("[\\r\\n>]+")) {
      String line = raw.replaceAll("\\s", "");
      // The length must allow at least one data byte and at most eight after the four-digit
      // header.
      if (!line.matches("[0-9A-F]+") || !line.startsWith(needle) || line.length() <= 4 || line.length() % 2 != 0 || line.length() > 20) {
        continue;
      }
      int[] values = new int[(line.length() - 4) / 2];
      for (int i = 0; i < values.length; i++) {
        values[i] = Integer.parseInt(line.substring(4 + i * 2, 6 + i * 2), 16);
      }
      // A line that is too short is skipped, and a later line, for example from another ECU, may
      // still match. "410C1AF8" gives [26, 248], which meets the two bytes RPM needs.
      if (values.length >= minimumBytes(Integer.parseInt(command.substring(2), 16))) return values;
    }
    return null;
  }

  private static int minimumBytes(int pid) {
    // 完整解码必需的字节数；短但有效的应答不得继续参与解码。
    if (pid == 0x64) return 5;
    // PIDs that are multiples of 0x20 are support maps and need all four bytes.
    if (pid % 0x20 == 0 || pid == 0x01 || pid == 0x41 || pid == 0x4F || pid == 0x50 || pid == 0xA6 || (pid >= 0x24 && pid <= 0x2B) || (pid >= 0x34 && pid <= 0x3B)) return 4;
    if ((pid >= 0x14 && pid <= 0x1B) || (pid >= 0x3C && pid <= 0x3F) || (pid >= 0x53 && pid <= 0x59)) return 2;
    return Arrays.asList(2, 3, 0x0C, 0x10, 0x1F, 0x21, 0x22, 0x23, 0x31, 0x32, 0x42, 0x43, 0x44, 0x4D, 0x4E, 0x5D, 0x5E, 0x63, 0xA2).contains(pid) ? 2 : 1;
  }

  /** Returns the PIDs marked in a Mode 01 support bit map that starts after the supplied PID. */
  public static Set<Integer> supported(int base, int[] values) {
    Set<Integer> result = new LinkedHashSet<>();
    // Bad input gives an empty set, never null.
    if (values == null || values.length != 4) {
      return result;
    }
    long bits = 0;
    for (int value : values) {
      // The bytes are packed big-endian, so the first byte holds the highest flags.
      bits = (bits << 8) | (value & 0xFF);
    }
    for (int bit = 1; bit <= 32; bit++) {
      int pid = base + bit;
      // Bit 1 is the highest bit and maps to base + 1. For example, a first byte of 0x80 with base
      // 0 marks PID 0x01. The 0xFF limit drops the flags past 0xFF when base is 0xE0.
      if (pid <= 0xFF && (bits & (1L << (32 - bit))) != 0) {
        result.add(pid);
      }
    }
    return result;
  }

  public static String command(int pid) {
    // For example, 13 gives "010D".
    return String.format(Locale.ROOT, "01%02X", pid);
  }

  /** Puts RPM first when supported, then supported subscribed commands, with a default set as fallback. */
  public static List<String> polling(List<String> subscribed, Set<Integer> supported) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    // RPM goes in first, so it counts toward the limit of 20.
    if (supported.contains(0x0C)) result.add("010C");
    for (String command : subscribed) {
      if (!isReadCommand(command)) continue;
      // ATRV is kept without a support check because it is not a PID.
      if (command.equals("ATRV")) result.add(command);
      else if (supported.contains(Integer.parseInt(command.substring(2), 16))) result.add(command);
      if (result.size() >= 20) break;
    }
    // Defaults apply only when nothing else qualified, and they are still filtered by support, so
    // the list can be empty.
    if (result.isEmpty()) for (int pid : new int[] { 0x0D, 0x05, 0x11, 0x04, 0x42 }) {
      if (supported.contains(pid)) result.add(command(pid));
    }
    return new ArrayList<>(result);
  }
}

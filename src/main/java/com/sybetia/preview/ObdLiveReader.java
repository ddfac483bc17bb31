package com.sybetia.preview;

import java.io.IOException;

/**
 * Reads live values, appending the ELM response count to single-frame Mode 01
 * requests when the vehicle protocol supports it.
 */
public final class ObdLiveReader {
  public interface Exchange { String run(String command, long timeoutMs) throws IOException; }

  private boolean counted; private String wireCommand;

  /**
   * The count suffix is enabled only when the whole protocol string matches A?[6789]. Null or any
   * other value starts without it.
   */
  public ObdLiveReader(String protocol) { counted = protocol != null && protocol.matches("A?[6789]"); }
  public String wireCommand() { return wireCommand; }

  public String read(Exchange exchange, String raw) throws IOException {
    if (!ObdProtocol.isReadCommand(raw)) throw new IOException("Invalid live read");
    // wireCommand holds exactly what was sent last, including any " 1" suffix.
    boolean count = counted && singleFrame(raw); wireCommand = raw + (count ? " 1" : "");
    String result = exchange.run(wireCommand, 5000); if (count && result.trim().equals("?")) {
      // The adapter rejected the response count; fall back to the plain command from now on.
      counted = false; wireCommand = raw; result = exchange.run(wireCommand, 5000);
    }
    return result;
  }

  /**
   * Mode 01 PIDs 01–64 count as single-frame, except the support bitmaps at multiples of 0x20.
   * Four other listed PIDs also count.
   */
  private static boolean singleFrame(String command) {
    if (!command.matches("01[0-9A-F]{2}")) return false; int pid = Integer.parseInt(command.substring(2), 16);
    return (pid >= 1 && pid <= 0x64 && pid % 0x20 != 0) || pid == 0x8D || pid == 0x8E || pid == 0xA2 || pid == 0xA6;
  }
}

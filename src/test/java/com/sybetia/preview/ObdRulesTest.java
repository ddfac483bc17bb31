/*
 * Unit tests of the OBD rules without Android or a device. They cover reply parsing in
 * ObdProtocol, supported-PID bitmaps and polling order, ObdPollScheduler's ordering and back-off,
 * and trouble-code parsing and clearing in ObdDiagnostics. The last test covers ObdLiveReader's
 * count-suffix fallback. Channels and exchanges are lambdas that record each command sent and
 * answer from fixed replies.
 */
package com.sybetia.preview;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The rules under the OBD jobs: reply parsing, PID support, polling order, trouble codes. */
public class ObdRulesTest {
  @Test public void liveRepliesAreFoundAmongOtherLinesAndShortOnesRejected() {
    // The reply to 010C is found among other lines by its "41 0C" header, and its data bytes are
    // returned.
    assertArrayEquals(new int[] { 15, 160 }, ObdProtocol.payload("SEARCHING...\r41 0D 2A\r41 0C 0F A0\r\r", "010C"));
    // One data byte where two are needed, no reply, or lower-case hex all give null.
    assertNull(ObdProtocol.payload("41 0C 0F\r", "010C"));
    assertNull(ObdProtocol.payload("NO DATA\r", "010D"));
    assertNull(ObdProtocol.payload("41 0c 0f a0", "010c"));
    assertArrayEquals(new int[] { 49, 56 }, ObdProtocol.payload("12.6V\r", "ATRV"));
  }

  @Test public void supportBitmapsAndPollingOrder() {
    // Each bitmap bit, most significant first, marks one PID after the base: 0xBE = 10111110 gives
    // 01, 03–07, and 0x1F = 00011111 gives 0C–10.
    assertEquals(Set.of(0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x13, 0x15, 0x1C, 0x1F, 0x20),
      ObdProtocol.supported(0, new int[] { 0xBE, 0x1F, 0xA8, 0x13 }));
    // Unsupported PIDs such as 0199 are dropped; 010C moves to the front, and ATRV is kept.
    assertEquals(Arrays.asList("010C", "0105", "ATRV"), ObdProtocol.polling(Arrays.asList("0105", "ATRV", "0199", "010C"), Set.of(0x05, 0x0C)));
    // With no request, defaults are drawn from the supported set: 0D and 42 are kept but 33 is
    // not.
    assertEquals(Arrays.asList("010D", "0142"), ObdProtocol.polling(List.of(), Set.of(0x0D, 0x42, 0x33)));
  }

  @Test public void schedulerFavoursRpmTwiceThenBacksOffFailures() {
    ObdPollScheduler scheduler = new ObdPollScheduler();
    List<String> batch = Arrays.asList("010C", "010D", "0111");
    // From 010C, 010D and 0111, the first three picks are 010C, 010C, then 0111.
    assertEquals(Arrays.asList("010C", "010C", "0111"), Arrays.asList(scheduler.next(batch, 0), scheduler.next(batch, 0), scheduler.next(batch, 0)));
    for (int i = 0; i < 3; i++) scheduler.completed("0111", false, 0);
    scheduler.completed("010C", true, 0);
    scheduler.completed("010D", true, 0);
    assertEquals("010C", scheduler.next(batch, 120));
    // After three failures at time 0, 0111 is held back until 6000 ms: none is offered at 5999.
    assertNull(scheduler.next(List.of("0111"), 5999));
    assertEquals("0111", scheduler.next(List.of("0111"), 6000));
    scheduler.completed("0111", true, 6000);
    // A success resets the failure count to zero.
    assertEquals(0, scheduler.failures("0111"));
  }

  @Test public void troubleCodesParseInEveryReplyForm() throws IOException {
    // With a count byte: 02, then two codes, 01 33 and 02 44, which give P0133 and P0244.
    assertEquals(List.of("P0133", "P0244"), ObdDiagnostics.parse("43 02 01 33 02 44\r\r", "03", true));
    // Multi-frame reply: "00A" gives a length of 10 bytes spread over frames 0: and 1:; the top
    // bits of C1 and 81 give U and B codes.
    assertEquals(List.of("P0133", "P0244", "U0123", "B0100"), ObdDiagnostics.parse("00A\r0: 43 04 01 33 02 44\r1: C1 23 81 00\r", "03", true));
    // Padding bytes after the stated length are ignored.
    assertEquals(List.of("P0133", "P0244", "U0123", "B0100"), ObdDiagnostics.parse("00A\r0: 43 04 01 33 02 44\r1: C1 23 81 00 AA AA AA\r", "03", true));
    // Without a count byte, 00 00 pairs are skipped, and "43 00" reads as C0300.
    assertEquals(List.of("P0133", "C0300"), ObdDiagnostics.parse("47 01 33 00 00 00 00\r47 43 00 01 33 00 00\r", "07", false));
    assertEquals(List.of(), ObdDiagnostics.parse("4A 00\r", "0A", true));
    // Refused: a negative reply, a count larger than the codes given, a missing frame, a stray
    // pair after the count, and NO DATA.
    for (String broken : new String[] { "7F 03 11", "43 03 01 33", "014\r0: 43 04 01 33 02 44\r2: 03 00", "43 01 01 33 05 00", "NO DATA" })
      assertThrows(broken, IOException.class, () -> ObdDiagnostics.parse(broken, "03", true));
    assertThrows(IOException.class, () -> ObdDiagnostics.parse("44", "04", false));
  }

  static ObdDiagnostics.Channel car(Map<String, String> replies, List<String> sent) {
    // Records every command in sent and answers from the map; commands not in the map get null.
    return (command, timeout) -> { sent.add(command); return replies.get(command); };
  }

  @Test public void codesClearOnlyAtZeroSpeedAndRpmWithAnAcknowledgement() throws IOException {
    List<String> sent = new ArrayList<>();
    // Non-zero speed stops the clear before 04 is sent.
    assertThrows(IOException.class, () -> ObdDiagnostics.clear(car(Map.of("010D", "41 0D 05", "010C", "41 0C 00 00", "04", "44"), sent)));
    assertFalse(sent.contains("04"));
    // Zero speed and RPM with a "44" acknowledgement sends 04 and returns normally.
    ObdDiagnostics.clear(car(Map.of("010D", "41 0D 00", "010C", "41 0C 00 00", "04", "44\r"), sent));
    assertTrue(sent.contains("04"));
    // Without a "44" acknowledgement the clear fails even though 04 was sent.
    assertThrows(IOException.class, () -> ObdDiagnostics.clear(car(Map.of("010D", "41 0D 00", "010C", "41 0C 00 00", "04", "NO DATA"), sent)));
  }

  @Test public void countSuffixFallsBackWhenTheAdapterRejectsIt() throws IOException {
    List<String> sent = new ArrayList<>();
    ObdLiveReader reader = new ObdLiveReader("A6");
    // The adapter rejects any command ending in " 1" with "?".
    ObdLiveReader.Exchange adapter = (command, timeout) -> { sent.add(command); return command.endsWith(" 1") ? "?" : "41 0D 00"; };
    assertEquals("41 0D 00", reader.read(adapter, "010D"));
    reader.read(adapter, "010D");
    // After one rejected suffix the reader falls back to the plain command and keeps using it.
    assertEquals(Arrays.asList("010D 1", "010D", "010D"), sent);
    sent.clear();
    new ObdLiveReader("A3").read(adapter, "010D");
    new ObdLiveReader("A6").read(adapter, "ATRV");
    // Protocol A3 sends no suffix, and ATRV never gets one.
    assertEquals(Arrays.asList("010D", "ATRV"), sent);
  }
}

package com.sybetia.preview;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the next PID by due time, giving RPM and speed priority while slower
 * PIDs still get their turn.
 */
public final class ObdPollScheduler {
  private static boolean fast(String cmd) { return cmd.equals("010C") || cmd.equals("010D"); }
  /**
   * After success, RPM and speed repeat every 120 ms, ATRV and 0142 every 2 s, and everything else
   * every 1 s.
   */
  private static long interval(String cmd) { return fast(cmd) ? 120 : cmd.equals("ATRV") || cmd.equals("0142") ? 2000 : 1000; }

  private final Map<String, Long> due = new HashMap<>(); private final Map<String, Integer> failures = new HashMap<>(); private int fastBurst;

  /** Returns the most urgent available command, favoring RPM/speed for two reads. */
  public String next(List<String> available, long now) {
    // State for commands that are no longer offered is dropped, so a command that returns later
    // starts due immediately with zero failures.
    due.keySet().retainAll(available); failures.keySet().retainAll(available); String best = null, bestFast = null;
    for (String c : available) { if (!ObdProtocol.isReadCommand(c)) continue; due.putIfAbsent(c, now); if (due.get(c) > now) continue;
      // The earliest-due fast and slow commands are tracked separately. On a tie, the earlier
      // entry in the list wins.
      if (fast(c) ? bestFast == null || due.get(c) < due.get(bestFast) : best == null || due.get(c) < due.get(best)) if (fast(c)) bestFast = c; else best = c; }
    // A due fast PID wins up to two times in a row, then a due slower PID gets a turn.
    String chosen = best == null || (bestFast != null && fastBurst < 2) ? bestFast : best;
    // The burst counter resets only when a slow command is chosen. It stays unchanged when nothing
    // is due.
    if (chosen != null) fastBurst = fast(chosen) ? fastBurst + 1 : 0; return chosen;
  }
  /**
   * Success resets the failure count, and each failure adds one up to 4. RPM/speed (300 ms) and
   * 0105/0142/ATRV (1 s) use fixed retries. Others retry after 1.5, 3, 6 and then 12 s.
   */
  public void completed(String cmd, boolean ok, long now) { int f = ok ? 0 : Math.min(4, failures.getOrDefault(cmd, 0) + 1); failures.put(cmd, f);
    // Backoff starts at 1.5 s and doubles with each further failure, capped at four failures.
    long retry = fast(cmd) ? 300 : cmd.equals("0105") || cmd.equals("0142") || cmd.equals("ATRV") ? 1000 : (1L << Math.max(0, f - 1)) * 1500;
    due.put(cmd, now + (ok ? interval(cmd) : retry)); }
  public int failures(String cmd) { return failures.getOrDefault(cmd, 0); }
}

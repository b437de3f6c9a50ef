package uk.pelnono.tv;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Broadcast-delay buffer, pure so it is testable without Android. Readings
 * are held and each is released only once it is at least {@code delayMs}
 * old, so the strip does not run ahead of a delayed broadcast.
 *
 * <p>FIFO: a pick drops everything older than what it shows, so the strip
 * only ever moves forward in time, even when the delay is shortened.
 */
final class SportsDelay<T> {
  static final int MAX_SECONDS = 300;
  /** Delay settings offered: {@code -1} is Auto, {@code 0} is Off, the rest seconds. */
  static final int[] CHOICES =
      {-1, 0, 10, 20, 30, 45, 60, 90, 120, 180, MAX_SECONDS};
  static final int DEFAULT_SECONDS = 60;

  /** Text for a stored setting: {@code -1} is Auto, {@code 0} is Off. */
  static String label(int seconds) {
    if (seconds < 0) return "Auto";
    if (seconds == 0) return "Off";
    if (seconds < 60) return seconds + " s";
    int s = seconds % 60;
    // E.g. 90 gives "1 min 30 s" and 120 gives "2 min".
    return s == 0 ? (seconds / 60) + " min" : (seconds / 60) + " min " + s + " s";
  }

  /** A setting moved by {@code step} seconds and clamped to 0..MAX_SECONDS;
   *  Auto steps from {@code autoFloor}. */
  static int nudged(int seconds, int autoFloor, int step) {
    int base = seconds < 0 ? autoFloor : seconds;
    // Summing in long keeps a large step from overflowing before the clamp; e.g. Auto with floor
    // 30 and step 10 gives 40.
    return (int) Math.max(0, Math.min(MAX_SECONDS, (long) base + step));
  }

  /** The settings menu's rows: {@link #CHOICES} plus the current value if it
   *  is not one of them, sorted. */
  static List<Integer> choices(int seconds) {
    List<Integer> out = new ArrayList<>();
    for (int c : CHOICES) out.add(c);
    // A stored value outside CHOICES, e.g. 75, gets its own row; sorting puts Auto (-1) first.
    if (!out.contains(seconds)) out.add(seconds);
    Collections.sort(out);
    return out;
  }

  private static final class Entry<T> {
    final T v;
    final long at;   // ms the reading was taken
    Entry(T v, long at) { this.v = v; this.at = at; }
  }

  private final ArrayDeque<Entry<T>> held = new ArrayDeque<>();
  private final int max;

  SportsDelay(int max) { this.max = max; }

  /** Record a reading taken at {@code now}; keeps at most {@code max} readings. */
  void add(T v, long now) {
    held.addLast(new Entry<>(v, now));
    while (held.size() > max) held.removeFirst();
  }

  /** Forget everything. */
  void clear() { held.clear(); }

  boolean isEmpty() { return held.isEmpty(); }

  int size() { return held.size(); }

  /**
   * What to show at {@code now} given a {@code delayMs} lag. The newest
   * reading at least that old is returned; everything older is then
   * discarded so a later pick can never go backwards. Before any reading is
   * that old, the earliest one is returned as {@code withheld}.
   */
  static final class Pick<T> {
    final T value;
    final boolean withheld;       // true = nothing old enough yet; value is the earliest held
    final long nextInMs;          // ms until the next reading clears the delay (-1 = no later reading)
    Pick(T value, boolean withheld, long nextInMs) {
      this.value = value; this.withheld = withheld; this.nextInMs = nextInMs;
    }
  }

  Pick<T> pick(long now, long delayMs) {
    if (held.isEmpty()) return null;
    delayMs = Math.max(0, delayMs);
    Entry<T> show = null, next = null;
    for (Entry<T> e : held) {
      // Readings are appended in arrival order, so the scan stops at the first one still too new.
      if (e.at + delayMs <= now) show = e; else { next = e; break; }
    }
    if (show == null)   // nothing old enough: hold the earliest
      return new Pick<>(held.peekFirst().v, true, held.peekFirst().at + delayMs - now);
    while (held.size() > 1 && held.peekFirst() != show) held.removeFirst();
    return new Pick<>(show.v, false, next == null ? -1 : next.at + delayMs - now);
  }
}

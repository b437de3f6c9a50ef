package uk.pelnono.tv;

import java.util.Locale;

/**
 * The match clock derived from a scoreboard sample, reduced to the facts
 * {@link ClockSync} needs: where the clock sat when it was sampled, whether it
 * counts down, and whether it was actually running.
 *
 * A sample is only a clock when the event is live and in play; sports without a
 * continuous game clock produce no clock at all rather than a wrong one.
 */
final class MatchClock {
  /**
   * The longest a reading is advanced past its sample; beyond this the clock
   * text is treated as stale.
   */
  static final long MAX_TICK_MS = 180_000L;

  /**
   * How long a counting-down clock must hold the same value between readings
   * before it is treated as stopped.
   */
  private static final long STOPPED_AFTER_MS = 5_000L;

  /** The clock reading, in seconds, at {@code sampledAtMs}. */
  final double seconds;
  /** True when the displayed clock counts down from {@code seconds} toward 0. */
  final boolean countsDown;
  /** True when the clock was advancing at {@code sampledAtMs}. */
  final boolean running;
  /** When the reading was taken, in milliseconds. */
  final long sampledAtMs;

  MatchClock(double seconds, boolean countsDown, boolean running, long sampledAtMs) {
    this.seconds = seconds;
    this.countsDown = countsDown;
    this.running = running;
    this.sampledAtMs = sampledAtMs;
  }

  /**
   * Read the match clock out of one raw sample, or nothing when there is no
   * trustworthy clock to read.
   *
   * @param live    the sample is an event currently being played
   * @param seconds the converted match clock time, or a negative value when unknown
   * @param status  the raw status name
   * @param phase   {@code in}, {@code pre} or {@code post}
   * @param sport   the sport, which is what fixes the direction
   */
  static MatchClock of(
      double seconds, boolean live, String status, String phase, String sport, long sampledAtMs) {
    // A clock needs a live event in phase "in", a known time and a named sport.
    if (!live || !"in".equals(phase) || seconds < 0 || sport == null) {
      return null;
    }
    // Baseball and cricket have no continuous game clock, so they yield none.
    switch (sport) {
      case "baseball":
      case "cricket":
        return null;
      default:
        break;
    }
    // A stoppage status gives a reading that does not advance.
    return new MatchClock(seconds, countsDown(sport), !paused(status), sampledAtMs);
  }

  /**
   * Whether a sport's period clock runs down to zero. Sports not listed here
   * count up.
   */
  static boolean countsDown(String sport) {
    // Sport names match exactly and are case-sensitive.
    switch (sport) {
      case "basketball":
      case "hockey":
      case "lacrosse":
      case "american football":
        return true;
      default:
        return false;
    }
  }

  /** Whether a raw status names a stoppage where no clock is running. */
  static boolean paused(String status) {
    if (status == null) {
      return false;
    }
    // Substring tests let one fragment cover several statuses. PENALT matches PENALTY and
    // PENALTIES, and END_ matches any END_ status.
    String s = status.toUpperCase(Locale.ROOT);
    return s.contains("HALFTIME")
        || s.contains("END_")
        || s.contains("DELAY")
        || s.contains("SUSPEND")
        || s.contains("SHOOTOUT")
        || s.contains("INTERMISSION")
        || s.contains("BREAK")
        || s.contains("PENALT");
  }

  /**
   * Carry this reading forward against the reading that preceded it, changing
   * only whether the clock is believed to be moving.
   *
   * A counting-down clock whose value has not changed since a reading at least
   * {@code STOPPED_AFTER_MS} earlier is treated as stopped.
   *
   * @param previous the reading this one replaced, or {@code null}
   */
  MatchClock
      following(MatchClock previous) {
    // This uses exact equality on seconds. For example, 120.0 at 0 ms and 120.0 again at 6000 ms
    // gives a stopped clock that keeps the later sample time.
    if (previous != null
        && countsDown
        && running
        && seconds == previous.seconds
        && sampledAtMs - previous.sampledAtMs >= STOPPED_AFTER_MS) {
      return new MatchClock(seconds, true, false, sampledAtMs);
    }
    return this;
  }

  /** The whole-second clock reading at {@code reference}. */
  long secondsAt(long reference) {
    double elapsed = running ? elapsedMs(reference) / 1000.0 : 0.0;
    // A countdown never goes below 0. 65.0 s counting down, read 2.5 s later, shows 62.5 and
    // floors to 62.
    double shown = countsDown ? Math.max(0.0, seconds - elapsed) : seconds + elapsed;
    return (long) Math.floor(shown);
  }

  /** The unrounded clock reading at {@code reference}, in seconds. */
  double exactAt(long reference) {
    // The advance is capped at MAX_TICK_MS, and the result is held at 0 or above in both
    // directions.
    double elapsed = running ? Math.min(MAX_TICK_MS, reference - sampledAtMs) / 1000.0 : 0.0;
    return Math.max(0.0, countsDown ? seconds - elapsed : seconds + elapsed);
  }

  /** How long this reading has been running at {@code reference}, capped. */
  private long elapsedMs(long reference) {
    // A reference before the sample counts as no time elapsed.
    return Math.min(MAX_TICK_MS, Math.max(0L, reference - sampledAtMs));
  }

  /** The formatted clock at {@code reference}, or {@code null} when stopped or stale. */
  String text(long reference) {
    // Returning null past the cap means a reading frozen at the cap is never displayed.
    if (!running || reference - sampledAtMs > MAX_TICK_MS) {
      return null;
    }
    return ClockSync.format(secondsAt(reference));
  }
}

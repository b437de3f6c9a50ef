package uk.pelnono.tv;

/**
 * Keeps a match clock's displayed value in step with the stream, which plays delayMs behind the
 * clock's own time.
 *
 * The displayed value walks with the wall clock between calls and is corrected toward the
 * clock's reading: snapped when far off, eased when moderately off.
 */
final class ClockSync {

  /** Bounds on the delay. */
  static final long MIN_DELAY_MS = -60_000;
  static final long MAX_DELAY_MS = 179_000;

  /** The delay when none has been set. */
  static final long NONE = Long.MIN_VALUE;

  /** Easing engages past DRIFT_S of divergence and stops under SETTLED_S. */
  static final double DRIFT_S = 5;
  static final double SETTLED_S = 0.5;
  /** Share of the divergence taken per call while easing. */
  static final double EASE = 0.25;
  /** Past this divergence the unanchored value jumps to the reading. */
  static final double SNAP_S = 30;
  /** Past this divergence the anchored value jumps to the reading. */
  static final double RESYNC_S = 90;

  private long delayMs = NONE;
  private double shown = Double.NaN;
  /** The last whole value returned, -1 until one has been. */
  private long lastSeconds = -1;
  /** The wall clock when `shown` was read, and whether easing is engaged. */
  private long shownAtMs;
  private boolean easing;
  /** Whether the clock last seen counts down, for `nudge`. */
  private boolean down;

  boolean synced() {
    return delayMs != NONE;
  }

  long delayMs() {
    return delayMs;
  }

  /** Restores a stored delay, clamped to the bounds. */
  void restore(long ms) {
    // NONE stays unset, because clamping would turn it into MIN_DELAY_MS.
    delayMs = ms == NONE ? NONE : clamp(ms);
    reset();
  }

  void clear() {
    delayMs = NONE;
    reset();
  }

  private void reset() {
    shown = Double.NaN;
    easing = false;
    // lastSeconds is kept.
  }

  private boolean anchored() {
    return delayMs != NONE;
  }

  private static long clamp(long ms) {
    return Math.max(MIN_DELAY_MS, Math.min(MAX_DELAY_MS, ms));
  }

  /** Sets the delay so that the clock read at nowMs matches media, the value on screen. */
  void sync(MatchClock c, long nowMs, long media) {
    // A positive delay means the stream is behind. Counting up, clock 600.0 and media 590 give
    // 10,000 ms. Counting down, clock 590 and media 600 give the same.
    double exact = c.exactAt(nowMs) - media;
    double fit = (c.countsDown ? -exact : exact) * 1000;
    delayMs = clamp(Math.round(fit));
    reset();
    lastSeconds = media;
    shown = media;
    shownAtMs = nowMs;
    down = c.countsDown;
  }

  /** Moves the delay by delta seconds, starting from baseMs when none is set, and the displayed
   *  value with it. */
  void nudge(int delta, long baseMs) {
    // A positive delta shortens the delay. clamp never returns NONE, so from here on the delay is
    // set.
    delayMs = clamp((anchored() ? delayMs : baseMs) - delta * 1000L);
    if (anchored() && !Double.isNaN(shown)) {
      shown = Math.max(0, shown + (down ? -delta : delta));
      lastSeconds = (long) Math.floor(shown);
    } else {
      // Reached only when no value is displayed, so the next seconds() call starts from the
      // reading.
      reset();
    }
  }

  /** The whole value to display at nowMs, read from the clock at nowMs less the delay
   *  (fallbackDelayMs when none is set). Returns -1 and drops the displayed value when the clock
   *  is missing, stopped, or sampled too long before that instant. */
  long seconds(MatchClock c, long nowMs, long fallbackDelayMs) {
    long at = nowMs - (anchored() ? delayMs : fallbackDelayMs);
    // A clock sampled more than three minutes before the instant is not used.
    if (c == null || !c.running || at - c.sampledAtMs > 180_000L) {
      reset();
      return -1;
    }
    final double here = c.exactAt(at);
    down = c.countsDown;
    // Walks only from a value read within the last 5 s, and never after the wall clock stepped
    // backward.
    if (!Double.isNaN(shown) && nowMs >= shownAtMs && nowMs - shownAtMs <= 5000) {
      double dt = (nowMs - shownAtMs) / 1000.0;
      shown = c.countsDown ? Math.max(0, shown - dt) : shown + dt;
      double divergence = here - shown;
      if (anchored()) {
        // Anchored: keep walking, jumping only when past RESYNC_S.
        if (Math.abs(divergence) > RESYNC_S) {
          shown = here;
        }
      } else if (Math.abs(divergence) > SNAP_S) {
        shown = here;
      } else {
        double size = Math.abs(divergence);
        // Easing starts past 5 s and carries on until under 0.5 s. At 8 s off, this call moves 2
        // s.
        if (size > DRIFT_S) {
          easing = true;
        } else if (size < SETTLED_S) {
          easing = false;
        }
        if (easing) {
          shown += divergence * EASE;
        }
      }
    } else {
      // Nothing to walk from, a backward step in time, or too long since the last call.
      shown = here;
    }
    shownAtMs = nowMs;
    // Floored, so 12.9 shows 12.
    return lastSeconds = (long) Math.floor(shown);
  }

  /** The last whole value returned, -1 until one has been. */
  long lastSeconds() {
    return lastSeconds;
  }

  /** Seconds as m:SS, the minutes unpadded. */
  static String format(long seconds) {
    // 605 gives "10:05".
    return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
  }

  /** Parses a clock value into whole seconds, or -1 for anything that is not one.
   *
   *  '.' is read as ':' and apostrophes and primes are dropped. Accepted: m:SS with at most 400
   *  minutes; three to five digits as minutes followed by two digits of seconds; and any other
   *  count of at most 400, read as minutes. */
  static long parse(String value) {
    if (value == null) {
      return -1;
    }
    // "12.30" becomes "12:30", and "45′" becomes "45".
    String clock = value.trim().replace('.', ':').replace('\u2032', '\'').replace("'", "");
    try {
      int colon = clock.indexOf(':');
      if (colon >= 0) {
        // Rejects ":30" and "1:2:3".
        if (colon == 0 || colon != clock.lastIndexOf(':')) {
          return -1;
        }
        long minutes = Long.parseLong(clock.substring(0, colon).trim());
        String seconds = clock.substring(colon + 1).trim();
        // "5:7" is rejected, and "5:07" gives 307.
        if (seconds.length() != 2) {
          return -1;
        }
        long s = Long.parseLong(seconds);
        return s > 59 || minutes > 400 ? -1 : minutes * 60 + s;
      }
      // "45" gives 2700. "" and "12a" throw and give -1, and "123456" is over 400 and gives -1.
      if (clock.length() < 3 || clock.length() > 5 || !clock.matches("\\d+")) {
        long bare = Long.parseLong(clock);
        return bare > 400 || clock.isEmpty() ? -1 : bare * 60;
      }
      long ms = Long.parseLong(clock);
      long s = ms % 100;
      // The last two digits are seconds: "4530" gives 2730, "130" gives 90, and "199" is rejected.
      return s > 59 ? -1 : (ms / 100) * 60 + s;
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}

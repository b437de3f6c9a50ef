package uk.pelnono.tv;

/**
 * Holds the answer to the latest request and releases it once a settle
 * delay has passed since it arrived. Answers to older requests are ignored.
 * Pure, so it is testable off-device.
 */
final class SportsHold<T> {
  private int ask;
  private boolean held;
  private T value;
  private long at;

  /** Starts a new request, dropping anything held; returns its token. */
  int begin() { held = false; value = null; return ++ask; }

  boolean current(int token) { return token == ask; }

  /**
   * Holds an answer if {@code token} is the latest request's; a later answer
   * to the same request replaces it and restarts its settle time.
   */
  void arrive(int token, T answer, long time) {
    // Answers carrying any earlier token are dropped.
    if (token != ask) return;
    value = answer;
    at = time;
    held = true;
  }

  static final class Due<T> {
    final T value;
    final long waitMs;    // > 0 while still settling
    Due(T value, long waitMs) { this.value = value; this.waitMs = waitMs; }
    boolean ready() { return waitMs <= 0; }
  }

  /**
   * Returns null when nothing is held; a Due with the remaining wait while
   * the held answer is still settling; else the answer, which is then no
   * longer held.
   */
  Due<T> take(long now, long settleMs) {
    if (!held) return null;
    // E.g. arrived at 1000, settle 500, now 1200: 300 ms left. A negative settle counts as 0.
    long wait = at + Math.max(0, settleMs) - now;
    // While settling, the Due carries no value.
    if (wait > 0) return new Due<>(null, wait);
    T v = value;
    // Cleared so a second take returns null until a new answer arrives.
    held = false;
    value = null;
    return new Due<>(v, 0);
  }

  /** Drops anything held and invalidates outstanding tokens. */
  void clear() { begin(); }
}

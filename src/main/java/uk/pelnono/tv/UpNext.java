package uk.pelnono.tv;

/** Pure policy for spoiler-safe Up Next preparation and countdown timing. */
final class UpNext {
    static final long MIN_RUNTIME_MS = 5 * 60_000L;
    static final long FALLBACK_MS = 45_000L;
    static final long COUNTDOWN_MS = 10_000L;

    private UpNext() {
    }

    /** Returns the credits boundary, or -1 when this item gets no preparation. */
    static long creditsAt(long runtimeMs, double creditsSeconds) {
        // Items under five minutes get no preparation.
        if (runtimeMs < MIN_RUNTIME_MS) return -1L;
        long credits = (long) (creditsSeconds * 1000d);
        // A credits mark is used only if it falls in the second half and at least COUNTDOWN_MS
        // before the end. Otherwise the fallback applies: a 40-minute runtime with no mark gives
        // 2,355,000 ms.
        return credits > runtimeMs / 2L && credits < runtimeMs - COUNTDOWN_MS
                ? credits : runtimeMs - FALLBACK_MS;
    }

    static boolean inCredits(long positionMs, long runtimeMs, double creditsSeconds) {
        long start = creditsAt(runtimeMs, creditsSeconds);
        return start >= 0L && positionMs >= start;
    }

    static int secondsLeft(long remainingMs) {
        // Rounds up, so 1 ms shows as 1 second. Negative values give 0.
        return (int) Math.max(0L, (remainingMs + 999L) / 1000L);
    }
}

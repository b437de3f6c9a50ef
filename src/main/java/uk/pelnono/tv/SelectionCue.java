package uk.pelnono.tv;

/** A selection cue that stays visible for a while after each touch. */
final class SelectionCue {
    static final long HOLD_MS = 3000;

    /**
     * -1 keeps the cue hidden before the first touch for any non-negative now.
     */
    private long until = -1;

    void touch(long now) {
        until = now + HOLD_MS;
    }

    boolean visible(long now) {
        return now < until;
    }

    long remaining(long now) {
        // Zero once the hold has run out, never negative.
        return Math.max(0, until - now);
    }
}

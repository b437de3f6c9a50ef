package uk.pelnono.tv;

// Holds at most one pending theme rebuild and the section to restore after it.
final class ThemeRebuild {
    static final long QUIET_MS = 450L;
    // Returned by take() when no rebuild is pending.
    static final int NONE = -2;

    private boolean pending;
    private int section = -1;

    void request(int restoreSection) {
        // The first request wins, and later ones do not replace its section until take() or
        // cancel().
        if (pending) return;
        pending = true;
        section = restoreSection;
    }

    boolean pending() {
        return pending;
    }

    /**
     * Clears the request, so each one is returned only once.
     */
    int take() {
        if (!pending) return NONE;
        pending = false;
        int restore = section;
        section = -1;
        return restore;
    }

    void cancel() {
        pending = false;
        section = -1;
    }
}

package uk.pelnono.tv;

/**
 * Decides which of the two screens an install without playlists shows.
 */
final class FirstRun {
    private FirstRun() {}

    /** Set when setup has been skipped. */
    static final String SKIPPED = "setup_skipped";

    /** Shown when there are no playlists and setup has not been skipped. */
    static boolean welcome(int playlists, boolean skippedBefore) {
        // With no playlists exactly one of welcome and emptyState is true. With any playlists
        // neither is.
        return playlists == 0 && !skippedBefore;
    }

    static boolean emptyState(int playlists, boolean skippedBefore) {
        return playlists == 0 && skippedBefore;
    }
}

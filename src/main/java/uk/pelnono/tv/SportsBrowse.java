package uk.pelnono.tv;

/**
 * The browse-notice decisions, kept pure so they are testable:
 *
 * <ul>
 *   <li><b>browsing</b> — the sports track is focused and nothing is live.</li>
 *   <li><b>notice</b> — which notice row to show while browsing:
 *       <b>loading</b> while cricket is still loading, <b>none</b> once
 *       cricket has games, otherwise one <b>cricket none</b> row.</li>
 * </ul>
 */
final class SportsBrowse {
  static final int NONE = 0;
  static final int CRICKET_LOADING = 1;
  static final int CRICKET_NONE = 2;

  private SportsBrowse() {}

  /** Browsing = the board's track has focus and nothing is live. */
  static boolean browsing(boolean sportsTrackFocused, boolean live) {
    // Anything live ends browsing even with the track focused.
    return sportsTrackFocused && !live;
  }

  /**
   * Which notice row to show while browsing. {@code cricketLoading} = cricket
   * is still loading; {@code cricketHasGames} = cricket answered with games.
   */
  static int notice(boolean browsing, boolean cricketLoading,
      boolean cricketHasGames) {
    if (!browsing) return NONE;
    // Loading is checked before games, so the loading row shows while cricket is still loading.
    if (cricketLoading) return CRICKET_LOADING;
    // Cricket games to browse means no notice row.
    if (cricketHasGames) return NONE;
    return CRICKET_NONE;
  }

  /** Whether to reveal the notice row: only while browsing and with a notice to show. */
  static boolean showNotice(boolean browsing, int notice) {
    return browsing && notice != NONE;
  }
}

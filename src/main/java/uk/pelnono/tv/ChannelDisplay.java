package uk.pelnono.tv;

/**
 * How the guide's channel column is drawn.
 *
 * Three ways: logo and name side by side; "Logo only", a larger logo, with the name shown for a
 * channel that has no logo; "Name only", the name without a logo.
 */
final class ChannelDisplay {
  static final int LOGO_AND_NAME = 0;
  static final int LOGO_ONLY = 1;
  static final int NAME_ONLY = 2;

  static final String KEY = "guide_channel_display";

  /**
   * NAMES and HELP are indexed by the mode constants, so their order must stay 0, 1, 2.
   */
  static final String[] NAMES = {"Logo and name", "Logo only", "Name only"};

  static final String[] HELP = {
      "Each channel shows its logo beside its name.",
      "Each channel shows a larger logo; channels without one show their name.",
      "Each channel shows its name only.",
  };

  /** Column widths. */
  static final int COLUMN_FULL = 220;
  static final int COLUMN_NARROW = 164;
  static final int COLUMN_PADDING = 24;
  static final int COLUMN_NUMBER = 48;

  static final int COLUMN_NAME_ONLY = 184;
  static final int COLUMN_LOGO_MIN = 120;

  /** Logo box sizes: the normal box, and the larger one used by logo-only. */
  static final int LOGO_W = 40;
  static final int LOGO_H = 26;
  static final int LOGO_ONLY_W = 88;
  static final int LOGO_ONLY_H = 34;

  /** Out-of-range modes fall back to LOGO_AND_NAME. */
  static int clamp(int mode) {
    return mode < LOGO_AND_NAME || mode > NAME_ONLY ? LOGO_AND_NAME : mode;
  }

  /** Never when shade is set or in name-only; logo-only only when the channel has a logo. */
  static boolean showLogo(int mode, boolean shade, boolean hasLogo) {
    int m = clamp(mode);
    // In logo-and-name the logo box shows even when hasLogo is false.
    return !shade && m != NAME_ONLY && (m == LOGO_AND_NAME || hasLogo);
  }

  /** The name shows whenever the logo does not, and beside it in logo-and-name. */
  static boolean showName(int mode, boolean shade, boolean hasLogo) {
    // With shade set, the name shows in every mode.
    return !showLogo(mode, shade, hasLogo) || clamp(mode) == LOGO_AND_NAME;
  }

  /** Whether the logo is drawn in the larger box. */
  static boolean large(int mode, boolean shade, boolean hasLogo) {
    return showLogo(mode, shade, hasLogo) && clamp(mode) == LOGO_ONLY;
  }

  /** The column width: narrow when vertical; otherwise by mode, with room for the number
   *  column in logo-only and name-only when numbers are shown. */
  static int column(int mode, boolean vertical, boolean numbers) {
    if (vertical) {
      // A vertical column ignores both mode and numbers.
      return COLUMN_NARROW;
    }
    switch (clamp(mode)) {
      case LOGO_ONLY:
        // With numbers the width is 48 + 88 + 24 = 160. Without them it is 112, which is raised to
        // COLUMN_LOGO_MIN, 120.
        return Math.max(COLUMN_LOGO_MIN, (numbers ? COLUMN_NUMBER : 0) + LOGO_ONLY_W + COLUMN_PADDING);
      case NAME_ONLY:
        // 184 with numbers, 160 without.
        return COLUMN_NAME_ONLY - (numbers ? 0 : COLUMN_PADDING);
      case LOGO_AND_NAME:
      default:
        return COLUMN_FULL;
    }
  }

  static int logoHeight(boolean large) {
    return large ? LOGO_ONLY_H : LOGO_H;
  }

  static int logoWidth(boolean large) {
    return large ? LOGO_ONLY_W : LOGO_W;
  }

  private ChannelDisplay() {}
}

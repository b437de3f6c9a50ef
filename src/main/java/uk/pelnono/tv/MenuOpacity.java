package uk.pelnono.tv;

/**
 * How opaque the overlay menus are. Level 0 keeps the picture faintly
 * visible behind the menu and level 4 is a fully solid panel.
 */
final class MenuOpacity {

    private MenuOpacity() {}

    static final String[] NAMES = {"See-through", "Light", "Standard", "Dense", "Solid"};

    /** The level used when none is set or a level is out of range. */
    static final int DEFAULT = 3;

    /** What each level is for. */
    static final String[] HELP = {
            "Menus are dark glass with the picture faintly behind.",
            "Menus are dark glass with a little less of the picture behind.",
            "A balanced look: dark, readable glass.",
            "Menus are mostly solid, for busy pictures.",
            "Menus are fully solid."
    };

    /** Alpha per level. */
    private static final int[] ALPHA = {170, 188, 202, 215, 255};

    /** A level that is out of range falls back to {@link #DEFAULT}. */
    static int clamp(int level) {
        // Valid levels are 0 to 4, the indices NAMES, HELP and ALPHA share.
        return level >= 0 && level < NAMES.length ? level : DEFAULT;
    }

    static int alpha(int level) {
        // Any level is safe to pass; an out-of-range one reads ALPHA[DEFAULT].
        return ALPHA[clamp(level)];
    }
}

package uk.pelnono.tv;

/**
 * The rules of how an overlay menu sits on the screen.
 */
final class MenuSheet {

    private MenuSheet() {}

    /** The minimum gap, in dp, kept free above and below a menu. */
    static final int GAP_DP = 40;

    /**
     * The most of the screen a menu may cover: everything but a band at the
     * top and one at the bottom, each the larger of the fixed gap and a
     * tenth of the screen.
     */
    static int maxHeight(int screenHeightPx, float density) {
        // At 1080px and density 2, the gap is 80px and a tenth is 108px, so each band is 108px.
        int bar = Math.max(Math.round(GAP_DP * density), screenHeightPx / 10);
        // 1080 - 2 * 108 = 864px; very short screens floor at 0 rather than going negative.
        return Math.max(0, screenHeightPx - bar * 2);
    }

    /** The suffix that marks a selected menu entry. */
    static final String SELECTED = " \u00b7 Selected";

    /** True on an option marked with {@link #SELECTED}. */
    static boolean selected(String option) {
        // A null option is never selected.
        return option != null && option.endsWith(SELECTED);
    }

    /** The visible row text: a selected option gets a check mark instead of the suffix. */
    static String label(String option) {
        if (option == null) return "";
        // The substring drops exactly the suffix's length, leaving the option text itself.
        return selected(option)
                ? "\u2713  " + option.substring(0, option.length() - SELECTED.length())
                : option;
    }

    /**
     * The text a screen reader speaks for a row: a selected option ends in
     * ", selected" instead of the suffix, without the check glyph.
     */
    static String spoken(String option) {
        if (option == null) return "";
        return selected(option)
                ? option.substring(0, option.length() - SELECTED.length()) + ", selected"
                : option;
    }
}

/*
 * Provides theme colours as opaque packed ARGB ints. There are five presets in BASE, each with
 * accent, background and text colours indexed by the slot constants, and per-slot swatch lists
 * where index 0 means the preset's own colour. colour() turns a theme, slot and swatch choice into
 * a colour, clamping out-of-range theme and swatch indexes to 0. blend() derives the secondary,
 * tertiary and panel shades, and luminance() and contrast() give the WCAG contrast ratio between
 * two colours.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

// Colour helpers for the theme presets and the custom accent, background and
// text swatches, including WCAG luminance and contrast.
final class Theme {
    static final int ACCENT = 0;
    static final int BACKGROUND = 1;
    static final int TEXT = 2;
    /**
     * The WCAG AA minimum contrast ratio for normal text.
     */
    static final double MIN_CONTRAST = 4.5;
    static final String[] NAMES = {"Forge", "Ocean", "Forest", "Plum", "Mono"};
    // One description per preset, in the order of NAMES.
    static final String[] HELP = {
            "The usual dark ink with gold.",
            "Deep navy with a sky-blue accent.",
            "Dark green with a mint accent.",
            "Dark plum with a pink accent.",
            "Neutral black with a silver accent."};
    /**
     * Rows follow NAMES; columns follow ACCENT, BACKGROUND and TEXT.
     */
    private static final int[][] BASE = {
            {rgb(232, 194, 110), rgb(7, 10, 18), rgb(244, 246, 250)},
            {rgb(120, 190, 255), rgb(6, 12, 28), rgb(228, 238, 250)},
            {rgb(110, 214, 160), rgb(6, 18, 16), rgb(236, 248, 242)},
            {rgb(244, 143, 200), rgb(20, 8, 22), rgb(250, 240, 248)},
            {rgb(205, 210, 220), rgb(14, 14, 16), rgb(244, 244, 244)}};
    static final String[] SLOTS = {"Accent colour", "Background colour", "Text colour"};
    static final String[] KEYS =
            {"theme_accent", "theme_background", "theme_text"};
    // Names for every bundled swatch, per slot.  Index zero is the theme default.
    static final String[][] SWATCH_NAMES = {
            {"Theme default", "Gold", "Amber", "Orange", "Coral", "Pink",
                    "Violet", "Sky", "Cyan", "Mint", "Lime", "Silver"},
            {"Theme default", "Ink", "Black", "Charcoal", "Navy",
                    "Forest", "Plum", "Wine", "Brown"},
            {"Theme default", "Soft white", "Pure white", "Warm white",
                    "Cool white", "Grey white"}};
    /**
     * Parallel to SWATCH_NAMES; the 0 at each index 0 is never returned, since colour() uses the
     * preset colour there.
     */
    private static final int[][] SWATCHES = {
            {0, rgb(232, 194, 110), rgb(255, 176, 64), rgb(255, 138, 76),
                    rgb(255, 122, 122), rgb(244, 143, 200), rgb(180, 150, 255),
                    rgb(120, 190, 255), rgb(94, 214, 224), rgb(110, 214, 160),
                    rgb(190, 225, 100), rgb(205, 210, 220)},
            {0, rgb(7, 10, 18), rgb(0, 0, 0), rgb(18, 18, 20), rgb(6, 12, 28),
                    rgb(6, 18, 16), rgb(20, 8, 22), rgb(22, 8, 12), rgb(22, 14, 8)},
            {0, rgb(244, 246, 250), rgb(255, 255, 255), rgb(250, 244, 232),
                    rgb(228, 238, 250), rgb(215, 220, 230)}};

    // Uses the suffixed key when there is a suffix and it passes the check,
    // otherwise the base key.
    static String keyFor(String base, String fitted, Predicate<String> used) {
        // With base "theme_accent", fitted "_x" and a check that passes, the result is
        // "theme_accent_x"; an empty suffix or a failed check gives "theme_accent".
        String hinted = base + fitted;
        return fitted.isEmpty() || !used.test(hinted) ? base : hinted;
    }

    static int clampTheme(int index) {
        return index >= 0 && index < NAMES.length ? index : 0;
    }

    static int clampSwatch(int slot, int index) {
        // Only the swatch index is clamped; slot must already be 0 to 2.
        return index >= 0 && index < SWATCHES[slot].length ? index : 0;
    }

    static int colour(int theme, int slot, int swatch) {
        int chosen = clampSwatch(slot, swatch);
        // colour(1, ACCENT, 0) gives Ocean's sky blue from BASE, while swatch 1 gives gold
        // whatever the theme.
        return chosen == 0 ? BASE[clampTheme(theme)][slot] : SWATCHES[slot][chosen];
    }

    /**
     * Opacity weighs bottom: 0 gives top and 1 gives bottom. Blending white over black at 0.70
     * gives round(76.5) = 77 per channel, and alpha is forced opaque.
     */
    static int blend(int top, int bottom, double opacity) {
        int red = (int) Math.round(((top >> 16) & 255) * (1 - opacity)
                + ((bottom >> 16) & 255) * opacity);
        int green = (int) Math.round(((top >> 8) & 255) * (1 - opacity)
                + ((bottom >> 8) & 255) * opacity);
        int blue = (int) Math.round((top & 255) * (1 - opacity)
                + (bottom & 255) * opacity);
        return rgb(red, green, blue);
    }

    static double luminance(int colour) {
        double[] channel = new double[3];
        for (int i = 0; i < 3; i++) {
            // i = 0, 1 and 2 shift by 16, 8 and 0 to read red, green and blue; alpha is ignored.
            double value = ((colour >> (16 - 8 * i)) & 255) / 255.0;
            channel[i] = value <= 0.03928 ? value / 12.92
                    : Math.pow((value + 0.055) / 1.055, 2.4);
        }
        // Relative luminance runs from 0 for black to 1 for white.
        return channel[0] * 0.2126 + channel[1] * 0.7152 + channel[2] * 0.0722;
    }

    static double contrast(int first, int second) {
        double firstLuma = luminance(first), secondLuma = luminance(second);
        // The ratio runs from 1 for equal colours to 21 for black on white, since (1 + 0.05) / (0
        // + 0.05) = 21.
        return (Math.max(firstLuma, secondLuma) + 0.05)
                / (Math.min(firstLuma, secondLuma) + 0.05);
    }

    static int secondary(int text, int background) {
        // This gives 30% text and 70% background; tertiary gives 55% text.
        return blend(text, background, 0.70);
    }

    static int tertiary(int text, int background) {
        return blend(text, background, 0.45);
    }

    static int panel(int text) {
        // This gives 95% of the text colour mixed with 5% white.
        return blend(text, rgb(255, 255, 255), 0.05);
    }

    private Theme() {}

    static int rgb(int red, int green, int blue) {
        // Nothing masks the channels, so values outside 0 to 255 would spill into the neighbouring
        // channels.
        return (0xFF << 24) | (red << 16) | (green << 8) | blue;
    }
}

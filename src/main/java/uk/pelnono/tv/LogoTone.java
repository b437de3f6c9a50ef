package uk.pelnono.tv;

/** Tone rule for logos and titles: a dark mark on a transparent background is lightened so it stays visible on a dark screen. */
final class LogoTone {
    private LogoTone() {}

    /** When the image reads as dark-on-transparent (enough transparent area, a large share of dark grey visible pixels, almost no bright ones), inverts the brightness of its dark, near-grey pixels in place and returns true; otherwise leaves the array untouched and returns false. */
    static boolean lighten(int[] px) {
        int visible = 0, inkish = 0, bright = 0, transparent = 0;
        for (int argb : px) {
            int alpha = argb >>> 24;
            // Alpha below 32 counts as transparent. Alpha 32–127 is neither transparent nor
            // visible and stays out of every count.
            if (alpha < 32) { transparent++; continue; }
            if (alpha < 128) continue;
            visible++;
            int luma = luma(argb);
            if (luma < 70 && chroma(argb) < 40) inkish++;
            else if (luma > 180) bright++;
        }
        // Example: 1000 pixels, 200 of them transparent and 800 visible, need at least 320 inkish
        // and fewer than 40 bright.
        boolean dim = visible != 0 && transparent * 10 >= px.length && inkish * 5 >= visible * 2 && bright * 20 < visible;
        if (dim) {
            // Only dark, low-saturation pixels are lifted; coloured ones stay as they are.
            for (int i = 0; i < px.length; i++) {
                int argb = px[i];
                if (argb >>> 24 == 0) continue;
                int luma = luma(argb);
                if (luma < 128 && chroma(argb) < 48) {
                    // Mirrors luma around the middle, so 0 becomes 255 and 100 becomes 155. The
                    // tint is dropped and alpha is kept.
                    int lifted = 255 - luma;
                    px[i] = argb & 0xFF000000 | lifted << 16 | lifted << 8 | lifted;
                }
            }
        }
        return dim;
    }

    private static int luma(int argb) {
        int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
        return (299 * r + 587 * g + 114 * b) / 1000;
    }

    private static int chroma(int argb) {
        int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
    }

}

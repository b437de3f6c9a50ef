package uk.pelnono.tv;

/** Splits a pair of team stat displays into a share. */
final class StatShare {

    private StatShare() {}

    /** The first value's fraction of the pair. -1 when either isn't a number, either is
     *  negative, or both add up to nothing. */
    static float share(String away, String home) {
        double awayValue = value(away);
        double homeValue = value(home);
        // For example, share("6", "4") is 0.6, and share("0", "0") is -1.
        if (Double.isNaN(awayValue) || Double.isNaN(homeValue)
                || awayValue < 0 || homeValue < 0 || homeValue + awayValue <= 0) {
            return -1f;
        }
        return (float) (awayValue / (homeValue + awayValue));
    }

    /**
     * The leading numeric value of a stat display ("63.2%", "11", "3:16"), or NaN when the
     * text holds no number. Up to three colon-separated parts are read in base 60.
     */
    private static double value(String display) {
        if (display == null) {
            return Double.NaN;
        }
        int i = 0;
        int length = display.length();
        while (i < length && display.charAt(i) == ' ') i++;
        double total = 0;
        int parts = 0;
        while (true) {
            int start = i;
            while (i < length && (Character.isDigit(display.charAt(i)) || display.charAt(i) == '.')) i++;
            if (i == start) {
                // Any text after the number is ignored, so "63.2%" reads as 63.2.
                return parts == 0 ? Double.NaN : total;
            }
            double value;
            try {
                value = Double.parseDouble(display.substring(start, i));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
            // Base 60: "3:16" is 3 × 60 + 16 = 196, and "1:02:03" is 3723.
            total = total * 60 + value;
            parts++;
            if (parts >= 3 || i >= length || display.charAt(i) != ':') {
                return total;
            }
            i++;
            // A colon with no digit after it ends the value, so "3:" reads as 3.
            if (i >= length || !Character.isDigit(display.charAt(i))) {
                return total;
            }
        }
    }
}

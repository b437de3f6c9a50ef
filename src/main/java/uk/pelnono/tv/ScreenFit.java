package uk.pelnono.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Lowered density for screens whose short side is under
 * {@link #MIN_SHORT_DP} at the reported density.
 */
final class ScreenFit {
    /** The smallest short side, in dp, on which the layout fits whole. */
    static final int MIN_SHORT_DP = 480;

    private ScreenFit() { }

    /**
     * Density to run at, in dpi.
     *
     * @param widthPx width of the screen, pixels
     * @param heightPx height of the screen, pixels
     * @param reportedDpi density the system reports
     * @return the reported density when a dimension is unknown or the short
     *         side already spans the floor; otherwise the density at which
     *         it does, but never below three quarters of the reported one
     */
    static int density(int widthPx, int heightPx, int reportedDpi) {
        // Example: 1280x720 at 320 dpi is 360 dp short, below 480. 720*160/480 gives 240, which
        // equals the 3/4 floor of 240, so 240 is returned.
        int short_px = Math.min(widthPx, heightPx);
        // With an unknown size or density, the reported density is kept.
        if (short_px <= 0 || reportedDpi <= 0) return reportedDpi;
        int short_dp = short_px * 160 / reportedDpi;
        if (short_dp >= MIN_SHORT_DP) return reportedDpi;
        // The density at which the short side spans exactly the floor.
        int granted = short_px * 160 / MIN_SHORT_DP;
        // Clamped between three quarters of the reported density and the reported density, so it
        // never rises.
        granted = Math.min(reportedDpi,
            Math.max(granted, reportedDpi * 3 / 4));
        return granted;
    }

    /**
     * The configuration override for this screen.
     *
     * @param context the activity.
     * @return a configuration carrying the fitted density, or null on a TV
     *         or when the density stands.
     */
    static Configuration override(Context context) {
        int ui_mode = context.getResources().getConfiguration().uiMode;
        // TVs return before any measuring and keep their density.
        if ((ui_mode & Configuration.UI_MODE_TYPE_MASK)
            == Configuration.UI_MODE_TYPE_TELEVISION) return null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int granted = density(metrics.widthPixels, metrics.heightPixels,
            metrics.densityDpi);
        // Null when nothing changes, so no override is applied.
        if (granted == metrics.densityDpi) return null;
        Configuration override = new Configuration();
        override.densityDpi = granted;
        return override;
    }
}

package uk.pelnono.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Device geometry checks: a non-television device whose shortest side is below
 * 600dp counts as a phone.
 */
final class PhoneLayout {
    /** Shortest side in dp below which a device counts as a phone. */
    static final int PHONE_SHORT_DP = 600;

    private PhoneLayout() {}

    /** Whether the current device is a phone held in portrait. */
    static boolean portrait(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean television = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        return portrait(television, metrics.widthPixels, metrics.heightPixels, metrics.density);
    }

    static boolean phone(final boolean television, final int width, final int height,
                         final float density) {
        // A television, or any non-positive size or density, is never a phone, so bad metrics
        // cannot divide by zero.
        if (television || density <= 0f || width <= 0 || height <= 0) return false;
        // The shortest side is converted to dp: 1080 px at density 3 is 360dp, below 600, so it is
        // a phone.
        return Math.min(width, height) / density < PHONE_SHORT_DP;
    }

    static boolean portrait(final boolean television, final int width, final int height,
                            final float density) {
        // Width must be strictly less than height, so a square phone screen is not portrait.
        return phone(television, width, height, density) && width < height;
    }

    /** Column count: the phone count in phone portrait, otherwise the wider count. */
    static int columns(final boolean phonePortrait, final int phoneColumns,
                       final int grownColumns) {
        return phonePortrait ? phoneColumns : grownColumns;
    }
}

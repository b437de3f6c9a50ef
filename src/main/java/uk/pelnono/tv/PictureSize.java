package uk.pelnono.tv;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the picture fills the screen: FIT shows the whole picture, ZOOM crops the edges,
 * STRETCH changes the picture's shape.
 */
final class PictureSize {

    /**
     * These values index NAMES and HELP, so all three must keep the same order and count.
     */
    static final int FIT = 0;
    static final int ZOOM = 1;
    static final int STRETCH = 2;
    static final String[] NAMES = {"Fit", "Zoom", "Stretch"};
    static final String[] HELP = {
            "The whole picture, with bars if its shape differs from the screen's.",
            "Fills the screen and crops the edges. Good for a 4:3 or letterboxed picture.",
            "Fills the screen by changing the picture's shape.",
    };

    private PictureSize() {
    }

    static int clamp(int mode) {
        // Any out-of-range value falls back to FIT, not to the nearest valid mode.
        return mode < 0 || mode >= NAMES.length ? FIT : mode;
    }

    /** Steps through the three and wraps. */
    static int next(int mode) {
        // For example, STRETCH (2) gives (2+1)%3 = 0, which is FIT. An invalid mode is treated as
        // FIT and steps to ZOOM.
        return (clamp(mode) + 1) % NAMES.length;
    }

    /**
     * The mode for a channel: its own override when it has one, else the default.
     */
    static int forChannel(JSONObject overrides, String key, int fallback) {
        if (overrides == null || key == null || !overrides.has(key)) return clamp(fallback);
        // A stored value that is not a number yields the fallback, clamped.
        return clamp(overrides.optInt(key, fallback));
    }

    /**
     * Matching the default stores no override: the map holds only the deliberate choices.
     */
    static void remember(JSONObject overrides, String key, int mode, int fallback) {
        if (key == null || key.isEmpty()) return;
        try {
            // Both sides are clamped first, so an out-of-range mode that clamps to the default
            // clears the override instead of storing it.
            if (clamp(mode) == clamp(fallback)) overrides.remove(key);
            else overrides.put(key, clamp(mode));
        } catch (JSONException ignored) {
        }
    }
}

package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings and checks for extra screens: whether they may be used, how many
 * connections the account allows, and the picture in picture size and corner.
 */
final class ExtraScreens {
    private ExtraScreens() {}

    /**
     * This key and the next are keys in the prefs JSON.
     */
    static final String USE = "screens_use";
    static final String CONNECTIONS = "screens_connections";

    /** The answer "not sure" stores as 0. */
    static final String[] CONNECTION_NAMES = { "Not sure", "1", "2", "3", "4 or more" };

    /**
     * The entries line up with PIP_SIZE_NAMES by index, so keep both arrays the same length.
     */
    static final int[] PIP_PERCENT = { 20, 25, 33 };

    static final String[] PIP_SIZE_NAMES = { "Small", "Medium", "Large" };

    /** On until somebody has said otherwise; off without settings. */
    static boolean allowed(JSONObject prefs) {
        // A missing key counts as allowed. Null prefs count as not allowed.
        return prefs != null && prefs.optBoolean(USE, true);
    }

    static void allow(JSONObject prefs, boolean allowed) {
        // prefs must not be null.
        try { prefs.put(USE, allowed); } catch (JSONException ignored) {}
    }

    /** 0 when nobody has answered. */
    static int connections(JSONObject prefs) {
        if (prefs == null) return 0;
        // The value is clamped to 0..4 so it always indexes CONNECTION_NAMES. 4 stands for "4 or
        // more".
        return Math.max(0, Math.min(CONNECTION_NAMES.length - 1, prefs.optInt(CONNECTIONS)));
    }

    static void setConnections(JSONObject prefs, int count) {
        try { prefs.put(CONNECTIONS, Math.max(0, Math.min(CONNECTION_NAMES.length - 1, count))); }
        catch (JSONException ignored) {}
    }

    /**
     * The limit the warning quotes: the provider's own when it gives one,
     * otherwise the stored answer.
     */
    static int limit(long fromProvider, JSONObject prefs) {
        // The provider's figure is capped at 99, so 150 gives 99. Zero or less falls back to the
        // stored answer.
        return fromProvider > 0 ? (int) Math.min(fromProvider, 99) : connections(prefs);
    }

    /** How many screens use each source. */
    static Map<String, Integer> count(List<String> sources) {
        // First-seen order is kept. Null and empty sources are skipped.
        Map<String, Integer> screens = new LinkedHashMap<>();
        for (String s : sources) {
            if (s != null && !s.isEmpty()) screens.put(s, screens.containsKey(s) ? screens.get(s) + 1 : 1);
        }
        return screens;
    }

    static final class Use {
        final String name;
        final int screens;
        final int limit;
        Use(String name, int screens, int limit) { this.name = name; this.screens = screens; this.limit = limit; }
    }

    /** Null when there is nothing worth saying. */
    static String warning(List<Use> used) {
        List<String> parts = new ArrayList<>();
        for (Use u : used) {
            // One screen on a source never warns. A known limit that is not exceeded adds nothing
            // either.
            if (u.screens < 2) continue;
            if (u.limit > 0 && u.screens > u.limit) {
                parts.add(u.name + " allows " + u.limit + (u.limit == 1 ? " stream" : " streams")
                        + " at once but " + u.screens + " screens use it. One may stop.");
            } else if (u.limit == 0) {
                // No known limit, so it is worded as guidance.
                parts.add(u.name + " is on " + u.screens + " screens. Many accounts allow only one"
                        + " stream; if one stops, use a different playlist for it.");
            }
        }
        if (parts.isEmpty()) return null;
        StringBuilder s = new StringBuilder();
        // Parts are joined with single spaces in the order given.
        for (String p : parts) { if (s.length() > 0) s.append(' '); s.append(p); }
        return s.toString();
    }

    /** Clamps a size choice to a valid index into {@link #PIP_PERCENT}. */
    static int pipSize(int which) { return Math.max(0, Math.min(PIP_PERCENT.length - 1, which)); }

    enum Corner {
        TOP_RIGHT("Top right"), BOTTOM_RIGHT("Bottom right"),
        BOTTOM_LEFT("Bottom left"), TOP_LEFT("Top left");

        final String label;
        Corner(String label) { this.label = label; }

        /** Walks the corners clockwise. */
        Corner next() { Corner[] c = values(); return c[(ordinal() + 1) % c.length]; }

        boolean right() { return this == TOP_RIGHT || this == BOTTOM_RIGHT; }
        boolean bottom() { return this == BOTTOM_RIGHT || this == BOTTOM_LEFT; }

        static Corner parse(String name) {
            for (Corner c : values()) if (c.name().equals(name)) return c;
            // An unknown or null name falls back to TOP_RIGHT.
            return TOP_RIGHT;
        }
    }
}

/*
 * Tracks whether an "xtream" source plays live streams as HLS or TS, storing the format in the
 * source JSON under KEY and its origin under FROM: a user choice, the link, or a default. hint
 * reads the format from a link's output parameters, fromLink stores it, and choose records an
 * explicit choice. settle merges an incoming source with an earlier copy by priority, and migrate
 * fills in a default where none is known. fromLink, settle and migrate skip sources that are not
 * xtream, and JSON errors are swallowed.
 */
package uk.pelnono.tv;

import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

final class LiveFormat {
    static final String FROM = "live_format_from";
    static final String KEY = "live_format";
    static final String CHOICE = "choice";
    static final String HLS = "hls";
    static final String DEFAULT = "default";
    static final String TS = "ts";
    static final String LINK = "link";
    static final String LEGACY = "xtream_hls";

    private LiveFormat() {
    }

    // Returns the format named by the link's "output" parameters, or null if absent or they disagree.
    static String hint(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url.trim());
        if (parsed == null) return null;
        String format = null;
        // For output=m3u8&output=hls the result is HLS, while output=ts&output=hls or an unknown
        // value such as output=mp4 gives null; with no output parameter the loop never runs and
        // null is returned.
        for (String raw : parsed.queryParameterValues("output")) {
            String nextFormat = named(raw == null ? null : raw.trim().toLowerCase(Locale.ROOT));
            if (nextFormat == null || format != null && !format.equals(nextFormat)) {
                return null;
            }
            format = nextFormat;
        }
        return format;
    }

    private static String named(String value) {
        if (value == null) return null;
        return switch (value) {
            // Aliases collapse onto the stored constants, so callers only ever see HLS or TS.
            case "m3u8", HLS -> HLS;
            case TS, "mpegts" -> TS;
            default -> null;
        };
    }

    static boolean applies(JSONObject source) {
        return source != null && "xtream".equals(source.optString("type"));
    }

    static boolean hls(JSONObject source, boolean legacyHls) {
        if (!applies(source)) return false;
        String choice = source.optString(KEY);
        // && binds tighter than ||: a stored "hls" wins, a stored "ts" loses, and any other or
        // missing value falls back to legacyHls.
        return choice.equals(HLS) || !choice.equals(TS) && legacyHls;
    }

    static boolean chosen(JSONObject source) {
        return source != null && CHOICE.equals(source.optString(FROM));
    }

    static void fromLink(JSONObject target, String url) {
        String format = hint(url);
        if (format == null || !applies(target)) return;
        try {
            target.put(KEY, format).put(FROM, LINK);
        } catch (JSONException ignored) {
        }
    }

    // A user's choice wins, then a format taken from the link, then the fallback's, then the default.
    static void settle(JSONObject incoming, JSONObject fallback, boolean defaultHls) {
        if (!applies(incoming)) return;
        try {
            if (chosen(fallback) && known(fallback)) {
                // The fallback's format is copied and kept marked as a choice.
                incoming.put(KEY, fallback.optString(KEY)).put(FROM, CHOICE);
                return;
            }
            // A known format the incoming source took from its own link is kept.
            if (LINK.equals(incoming.optString(FROM)) && known(incoming)) return;
            if (known(fallback)) {
                incoming.put(KEY, fallback.optString(KEY))
                        .put(FROM, fallback.optString(FROM, DEFAULT));
                return;
            }
            // Reached when neither object has a known format, so an unknown value such as "mp4" is
            // replaced as well.
            if (!known(incoming)) {
                incoming.put(KEY, defaultHls ? HLS : TS).put(FROM, DEFAULT);
            }
        } catch (JSONException ignored) {
        }
    }

    static void choose(JSONObject source, boolean hls) {
        try {
            source.put(KEY, hls ? HLS : TS).put(FROM, CHOICE);
        } catch (JSONException ignored) {
        }
    }

    private static boolean known(JSONObject source) {
        if (source == null) return false;
        String choice = source.optString(KEY);
        return choice.equals(HLS) || choice.equals(TS);
    }

    static boolean migrate(List<JSONObject> sources, boolean defaultHls) {
        boolean changed = false;
        for (JSONObject source : sources) {
            // Sources with a known format keep it; changed reports whether any source was filled
            // in.
            if (!applies(source) || known(source)) continue;
            try {
                source.put(KEY, defaultHls ? HLS : TS).put(FROM, DEFAULT);
                changed = true;
            } catch (JSONException ignored) {
            }
        }
        return changed;
    }
}

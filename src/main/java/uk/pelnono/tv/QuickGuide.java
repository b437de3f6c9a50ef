package uk.pelnono.tv;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Packs the little EPG the quick guide shows into a compact, size-bounded form. */
final class QuickGuide {

    /** How far ahead of now a programme is worth remembering. */
    static final long AHEAD_SECONDS = 6 * 3600;

    /** The most programmes kept for any one channel. */
    static final int MAX_PROGRAMMES = 8;

    private QuickGuide() {
    }

    /** The upcoming programmes in provider order, finished ones dropped and the rest stripped and bounded. */
    static JSONArray upcoming(JSONArray programmes, long nowSeconds) {
        JSONArray out = new JSONArray();
        if (programmes == null) return out;
        // The list stops after MAX_PROGRAMMES kept entries in provider order. Later entries are
        // never examined and nothing is sorted.
        for (int i = 0; i < programmes.length() && out.length() < MAX_PROGRAMMES; i++) {
            JSONObject show = programmes.optJSONObject(i);
            if (show == null) continue;
            // Missing timestamps read as 0, so such a programme counts as finished and is dropped.
            long start = show.optLong("start_timestamp");
            long stop = show.optLong("stop_timestamp");
            if (!keeps(start, stop, nowSeconds)) continue;
            try {
                // Only the title and times are copied, which keeps the stored guide small.
                out.put(new JSONObject()
                        .put("title", show.optString("title"))
                        .put("start_timestamp", start)
                        .put("stop_timestamp", stop));
            } catch (JSONException ignored) {
                // a programme that will not encode is dropped; the rest of the guide stays whole
            }
        }
        return out;
    }

    /** One JSON object: the provider's time offset, and every channel's upcoming list. */
    static JSONObject pack(Map<String, JSONArray> epgById, long offsetSeconds,
                           long nowSeconds) {
        JSONObject channel = new JSONObject();
        for (Map.Entry<String, JSONArray> entry : epgById.entrySet()) {
            JSONArray kept = upcoming(entry.getValue(), nowSeconds);
            // Channels with nothing upcoming are left out entirely.
            if (kept.length() == 0) continue;
            try {
                // A channel id that cannot be put is skipped.
                channel.put(entry.getKey(), kept);
            } catch (JSONException ignored) {
            }
        }
        try {
            // The shift is stored so that unpack can reject the whole cache when the offset
            // changes.
            return new JSONObject().put("shift", offsetSeconds).put("channels", channel);
        } catch (JSONException ignored) {
            // An object without "channels" unpacks to an empty map.
            return new JSONObject();
        }
    }

    /**
     * The stored map, or an empty map when it must not be used: nothing is stored, or its
     * offset differs from the current one.
     */
    static Map<String, JSONArray> unpack(JSONObject stored, long offsetSeconds, long nowSeconds) {
        Map<String, JSONArray> out = new HashMap<>();
        JSONObject channel = stored == null ? null : stored.optJSONObject("channels");
        // The channel check comes first, so stored is non-null when its shift is read. A mismatch
        // discards everything rather than filtering.
        if (channel == null || stored.optLong("shift") != offsetSeconds) return out;
        Iterator<String> ids = channel.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            // Entries are filtered again against the current time, so programmes that finished
            // since packing drop out. A non-array value yields nothing.
            JSONArray kept = upcoming(channel.optJSONArray(id), nowSeconds);
            if (kept.length() > 0) out.put(id, kept);
        }
        return out;
    }

    /** Programmes worth showing at {@code now}: not finished, and not further off than the window. */
    static boolean keeps(long startSeconds, long stopSeconds, long nowSeconds) {
        // Both bounds are strict. With now = 1000, a programme stopping at 1000 is dropped, and
        // one starting at 22600 (now + 21600) is too far off.
        return stopSeconds > nowSeconds && startSeconds < nowSeconds + AHEAD_SECONDS;
    }
}

/*
 * Holds pending Trakt writes, each a path and body string, in arrival order, capped at 200 entries
 * and 14 days. Work happens at the head: peek returns it, sent removes it and failed adds one to
 * its failure count. outcome maps an HTTP status to what to do with the head, and backoffMs turns
 * a failure count into a delay. toJson and fromJson store and restore the list, failure counts
 * included.
 */
package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bounded FIFO of pending Trakt writes. */
final class TraktQueue {
    static final int MAX = 200;
    static final long MAX_AGE_MS = 14L * 86_400_000L;

    static final class Entry {
        final String path;
        final String body;
        /**
         * at is the enqueue time in milliseconds, which expire compares against.
         */
        final long at;
        int failures;

        Entry(String path, String body, long at, int failures) {
            this.path = path;
            this.body = body;
            this.at = at;
            this.failures = failures;
        }
    }

    enum Outcome { DONE, RETRY, REFRESH, DROP }

    private final List<Entry> entries = new ArrayList<>();

    int size() {
        return entries.size();
    }

    Entry peek() {
        return entries.isEmpty() ? null : entries.get(0);
    }

    void add(String path, String body, long now) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            // A write with the same path and body as a pending one replaces it. The old copy is
            // removed, and the new one goes to the tail with a fresh time and zero failures.
            if (entries.get(i).path.equals(path) && entries.get(i).body.equals(body)) {
                entries.remove(i);
            }
        }
        // After appending, the oldest entries are dropped from the head until at most 200 remain.
        entries.add(new Entry(path, body, now, 0));
        while (entries.size() > MAX) entries.remove(0);
    }

    void expire(long now) {
        entries.removeIf(e -> now - e.at > MAX_AGE_MS);
    }

    /** Removes the head entry once it was delivered. */
    void sent() {
        if (!entries.isEmpty()) entries.remove(0);
    }

    void failed() {
        if (!entries.isEmpty()) entries.get(0).failures++;
    }

    static Outcome outcome(int status) {
        if (status >= 200 && status < 300) return Outcome.DONE;
        if (status == 401) return Outcome.REFRESH;
        // 401 asks for a token refresh, and no connection (0), 429 and 5xx retry. Any other
        // status, such as 400 or 404, drops the entry.
        return status == 0 || status == 429 || status >= 500 ? Outcome.RETRY : Outcome.DROP;
    }

    static long backoffMs(int failures, long transportMs) {
        // Failures are clamped to 0..7 and double a 30 s base, capped at one hour: 3 failures give
        // 240,000 ms, and 7 give 3,840,000, capped to 3,600,000. A longer transportMs wins.
        long capped = Math.min(Math.max(failures, 0), 7);
        return Math.max(Math.min(30_000L << capped, 3_600_000L), transportMs);
    }

    String toJson() {
        JSONArray out = new JSONArray();
        try {
            for (Entry e : entries) {
                out.put(new JSONObject().put("p", e.path).put("b", e.body)
                        .put("t", e.at).put("f", e.failures));
            }
        } catch (JSONException ignored) {
        }
        return out.toString();
    }

    static TraktQueue fromJson(String json) {
        TraktQueue queue = new TraktQueue();
        try {
            JSONArray array = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object items and items without a path are skipped. A parse error keeps
                // whatever entries were read before it.
                if (item == null || item.optString("p").isEmpty()) continue;
                queue.entries.add(new Entry(item.optString("p"), item.optString("b"),
                        item.optLong("t"), item.optInt("f")));
            }
        } catch (JSONException ignored) {
        }
        while (queue.entries.size() > MAX) queue.entries.remove(0);
        return queue;
    }
}

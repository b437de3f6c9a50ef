/*
 * Plans scrobble traffic. percent maps a playback position to 0–100, and body adds that progress
 * to the item's Trakt subject. history builds the add-to-history payload, watched applies the 80 %
 * threshold, and duplicate spots a repeat of the same action and body inside a time window.
 */
package uk.pelnono.tv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure Trakt scrobble planning. */
final class TraktScrobble {
    static final String START = "start";
    static final String PAUSE = "pause";
    static final String STOP = "stop";
    static final double WATCHED_AT = 80d;

    private TraktScrobble() {
    }

    static double percent(long positionMs, long durationMs) {
        // An unknown duration or a negative position gives -1, for which body returns null.
        if (durationMs <= 0L || positionMs < 0L) return -1d;
        return Math.min(100d, Math.max(0d, positionMs * 100d / durationMs));
    }

    static JSONObject body(JSONObject item, double percent) throws JSONException {
        JSONObject subject = TraktIds.subject(item);
        if (subject == null || percent < 0d) return null;
        // Progress is rounded to two decimals: 40 of 60 minutes is 66.666…, which times 100 rounds
        // to 6667, giving 66.67.
        return subject.put("progress", Math.round(percent * 100d) / 100d);
    }

    static JSONObject history(JSONObject item, String watchedAt) throws JSONException {
        JSONObject subject = TraktIds.subject(item);
        if (subject == null) return null;
        if (subject.has("movie")) {
            JSONObject movie = subject.getJSONObject("movie").put("watched_at", watchedAt);
            return new JSONObject().put("movies", new JSONArray().put(movie));
        }
        // Any subject that isn't a movie has the show-and-episode form. It is regrouped here as
        // show, then seasons, then episodes, with watched_at on the episode.
        JSONObject episode = subject.getJSONObject("episode");
        JSONObject season = new JSONObject()
                .put("number", episode.getInt("season"))
                .put("episodes", new JSONArray().put(new JSONObject()
                        .put("number", episode.getInt("number"))
                        .put("watched_at", watchedAt)));
        JSONObject show = subject.getJSONObject("show")
                .put("seasons", new JSONArray().put(season));
        return new JSONObject().put("shows", new JSONArray().put(show));
    }

    static boolean watched(double percent) {
        return percent >= WATCHED_AT;
    }

    static boolean duplicate(String lastAction, String lastBody,
            long lastAt, String action, String body,
            long now, long windowMs) {
        // lastAction and lastBody may be null, since equals is called on the new values.
        return action.equals(lastAction) && body.equals(lastBody)
                && now - lastAt < windowMs;
    }
}

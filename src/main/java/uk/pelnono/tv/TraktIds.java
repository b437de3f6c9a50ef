/*
 * Turns a media item's JSON (tmdb, imdb, kind, season, episode) into the Trakt movie or
 * show-plus-episode object that scrobble and history bodies share. It returns null when the ids or
 * coordinates don't pass its checks. ids validates the raw id strings and subject wraps them
 * according to kind.
 */
package uk.pelnono.tv;

import org.json.JSONException;
import org.json.JSONObject;

/** Shared conservative Trakt subject construction for scrobbling and history. */
final class TraktIds {
    private TraktIds() {
    }

    static JSONObject ids(JSONObject item) throws JSONException {
        if (item == null) return null;
        JSONObject ids = new JSONObject();
        String tmdb = item.optString("tmdb").trim();
        String imdb = item.optString("imdb").trim();
        // TMDB must be a positive number of at most ten digits with no leading zero, kept as a
        // long. IMDb must be "tt" plus 5 to 10 digits. If neither passes, the result is null.
        if (tmdb.matches("[1-9]\\d{0,9}")) ids.put("tmdb", Long.parseLong(tmdb));
        if (imdb.matches("tt\\d{5,10}")) ids.put("imdb", imdb);
        return ids.length() == 0 ? null : ids;
    }

    /** A resolved title and optional episode coordinates; null when too ambiguous to send. */
    static JSONObject subject(JSONObject item) throws JSONException {
        JSONObject ids = ids(item);
        if (ids == null) return null;
        String kind = item.optString("kind");
        if (kind.equals("movie")) {
            return new JSONObject().put("movie", new JSONObject().put("ids", ids));
        }
        if (kind.equals("episode")) {
            int season = item.optInt("season", -1);
            int episode = item.optInt("episode", -1);
            // Season 0 is allowed but episodes start at 1, and absent fields default to -1 and
            // fail. Kinds other than movie and episode give null.
            if (season < 0 || episode < 1) return null;
            return new JSONObject()
                    .put("show", new JSONObject().put("ids", ids))
                    .put("episode", new JSONObject().put("season", season)
                            .put("number", episode));
        }
        return null;
    }
}

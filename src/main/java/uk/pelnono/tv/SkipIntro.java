/*
 * Looks up the intro span of a TV episode from an intro-timing API. `lookup` reads season,
 * episode, TMDB or IMDb ids and a series title from the request. When neither id is well formed,
 * it resolves an IMDb id through a show search and caches it by normalised title and year in a
 * bounded shared map. It then builds the media query, fetches it, and takes the first plausible
 * span. `offered` decides whether a playback position falls inside that span. Failures come back
 * as null or an empty string, never as exceptions.
 */
package uk.pelnono.tv;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Intro lookup and parsing for theintrodb.org. */
final class SkipIntro {
    /**
     * The skip is no longer offered within this many milliseconds of the intro's end.
     */
    static final long END_GUARD_MS = 1500;
    static final String MEDIA = "https://api.theintrodb.org/v4/media";
    static final String TVMAZE = "https://api.tvmaze.com/singlesearch/shows";
    /**
     * Intro lengths outside 5 s to 10 min are treated as implausible and skipped.
     */
    private static final long MIN_MS = 5000;
    private static final long MAX_MS = 600000;
    /**
     * Captures the first parenthesised four-digit group, such as "(2019)".
     */
    private static final Pattern YEAR = Pattern.compile("\\((\\d{4})\\)");
    /**
     * Access goes through a synchronised wrapper. `removeEldestEntry` drops the oldest insertion
     * once there are more than 200 entries, which bounds the cache.
     */
    private static final Map<String, String> imdbByName =
        Collections.synchronizedMap(new LinkedHashMap<String, String>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > 200;
            }
        });

    static final class Span {
        final long startMs;
        final long endMs;

        Span(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }
    }

    private SkipIntro() { }

    /** The part to offer, or null when none is credited or a lookup fails. */
    static Span lookup(OkHttpClient client, JSONObject request, long knownMs) {
        int season = request.optInt("season");
        int episode = request.optInt("episode");
        // Season 0 passes. A missing episode reads as 0 and is rejected.
        if (season < 0 || episode <= 0) return null;
        String tmdb = request.optString("tmdb");
        String imdb = request.optString("imdb");
        try {
            // A TMDB id has 1 to 9 digits with no leading zero; an IMDb id is "tt" followed by 5
            // to 10 digits.
            boolean ids = tmdb.matches("[1-9]\\d{0,8}") || imdb.matches("tt\\d{5,10}");
            // Falls back to the title search only when neither id is valid, and the result may be
            // "".
            if (!ids) imdb = imdbFor(client, request.optString("series"));
            HttpUrl url = mediaUrl(tmdb, imdb, season, episode, knownMs);
            if (url == null) return null;
            String body = get(client, url);
            return body == null ? null : intro(body);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The media query by TMDB id, else by IMDb id; null when neither is valid. */
    static HttpUrl mediaUrl(String tmdb, String imdb, int season, int episode,
            long knownMs) {
        HttpUrl.Builder url = HttpUrl.get(MEDIA).newBuilder();
        // When both ids are valid, the TMDB id is used.
        if (tmdb != null && tmdb.matches("[1-9]\\d{0,8}"))
            url.addQueryParameter("tmdb_id", tmdb);
        else if (imdb != null && imdb.matches("tt\\d{5,10}"))
            url.addQueryParameter("imdb_id", imdb);
        else return null;
        url.addQueryParameter("season", String.valueOf(season))
            .addQueryParameter("episode", String.valueOf(episode));
        // Duration is sent only when it is known and positive.
        if (knownMs > 0) url.addQueryParameter("duration_ms",
            String.valueOf(knownMs));
        return url.build();
    }

    /** The first intro with an end and a plausible length. */
    static Span intro(String body) {
        try {
            JSONArray entries = new JSONObject(body).optJSONArray("intro");
            if (entries == null) return null;
            for (int i = 0; i < entries.length(); i++) {
                JSONObject item = entries.optJSONObject(i);
                // `isNull` is true for both a missing and a null `end_ms`, so entries without an
                // end are skipped.
                if (item == null || item.isNull("end_ms")) continue;
                // A null or missing start counts as 0. A non-numeric start becomes -1 and is
                // rejected below.
                long start = item.isNull("start_ms") ? 0
                    : item.optLong("start_ms", -1);
                long end = item.optLong("end_ms", -1);
                // Example: start 30000 and end 95000 give 65000, which is accepted. Start 0 and
                // end 3000 give 3000, which is too short.
                long length = end - start;
                if (start >= 0 && length >= MIN_MS && length <= MAX_MS)
                    return new Span(start, end);
            }
        } catch (JSONException ignored) { }
        return null;
    }

    static boolean offered(Span span, long position) {
        // Example: for span 30000–95000 the cut-off is 93500, so position 90000 is offered and
        // 93600 is not.
        return span != null && position >= span.startMs
            && position < span.endMs - END_GUARD_MS;
    }

    /** The IMDb id matching the full title and start year, else empty. */
    private static String imdbFor(OkHttpClient client, String title)
            throws IOException {
        // The key drops tags and bracketed parts, so a title that is only "(2019)" gives "" and no
        // search.
        String name = key(title);
        if (name.isEmpty()) return "";
        Matcher year = YEAR.matcher(title);
        // Adding the year keys "show|2019" apart from "show", so same-named series cache
        // separately.
        if (year.find()) name += "|" + year.group(1);
        String cached = imdbByName.get(name);
        if (cached != null) return cached;
        HttpUrl url = HttpUrl.get(TVMAZE).newBuilder()
            .addQueryParameter("q", searchName(title)).build();
        String body = get(client, url);
        String imdb = body == null ? "" : imdbFromTvmaze(body, title);
        // Caches "" after an unsuccessful response or a failed match, so it is not searched again
        // until evicted. An IOException skips this step.
        imdbByName.put(name, imdb);
        return imdb;
    }

    static String imdbFromTvmaze(String body, String title) {
        try {
            JSONObject show = new JSONObject(body);
            // The show's name must equal the title after normalisation.
            if (!key(show.optString("name")).equals(key(title))) return "";
            Matcher year = YEAR.matcher(title == null ? "" : title);
            // When the title carries a year, the show's premiere date must begin with it.
            if (year.find() && !show.optString("premiered").startsWith(year.group(1)))
                return "";
            JSONObject externals = show.optJSONObject("externals");
            String imdb = externals == null ? "" : externals.optString("imdb");
            return imdb.matches("tt\\d{5,10}") ? imdb : "";
        } catch (JSONException ignored) {
            return "";
        }
    }

    static String searchName(String title) {
        String value = title == null ? "" : title.trim();
        // Strips a leading tag of 2 to 4 capitals before "|" or "- ". For example, "UK | Show"
        // becomes "Show".
        value = value.replaceFirst("^[A-Z]{2,4}\\s*(\\||-\\s)\\s*", "");
        // Removes parenthesised and bracketed groups. For example, "Show (2019) [HD]" ends as
        // "Show" once spaces collapse.
        value = value.replaceAll("\\([^)]*\\)|\\[[^]]*\\]", "");
        return value.replaceAll("\\s+", " ").trim();
    }

    static String key(String title) {
        // Example: "Café & Co" becomes "cafeandco".
        return Normalizer.normalize(searchName(title), Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT)
            .replace("&", "and").replaceAll("[^a-z0-9]", "");
    }

    private static String get(OkHttpClient client, HttpUrl url)
            throws IOException {
        Request request = new Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("User-Agent", "ForgeTV/1.2.5").build();
        try (Response response = client.newCall(request).execute()) {
            // A non-success status or a missing body gives null. try-with-resources closes the
            // response.
            return response.isSuccessful() && response.body() != null
                ? response.body().string() : null;
        }
    }
}

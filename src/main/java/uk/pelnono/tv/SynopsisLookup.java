/*
 * Fetches plain-text synopses for films from Wikipedia and for shows and episodes from TVmaze, and
 * caches each result, empty misses included, in a JSON file in the given directory. Each public
 * method cleans the title, works out a year, builds a "movie:" or "show:" cache key and asks
 * cached() first. On a miss it takes the network path and stores the outcome with remember(). Both
 * of these synchronize on the instance and share the one in-memory cache object, which load()
 * reads from disk on first use. Network and parse failures return "" or null and are not cached.
 */
package uk.pelnono.tv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SynopsisLookup {
    static final String WIKIPEDIA_CREDIT = "Wikipedia · CC BY-SA 4.0";
    static final String TVMAZE_CREDIT = "TVmaze · CC BY-SA 4.0";
    static final String TMDB_CREDIT = "TMDB";
    private static final String WIKIPEDIA = "https://en.wikipedia.org";
    private static final String TVMAZE = "https://api.tvmaze.com";
    /**
     * Entries with content stay valid for 60 days; entries with an empty summary and no episode
     * map count as misses and expire after 3 days, so those titles are retried sooner.
     */
    private static final long KEEP_MS = TimeUnit.DAYS.toMillis(60);
    private static final long MISS_MS = TimeUnit.DAYS.toMillis(3);
    /**
     * Past this count, remember() drops the entries older than the median timestamp.
     */
    private static final int MAX_ENTRIES = 4_000;
    /**
     * Finds a year from 1900 to 2099 in round or square brackets, with optional spaces; "Name
     * (2021)" gives group 1 "2021".
     */
    private static final Pattern YEAR = Pattern.compile("[(\\[]\\s*((?:19|20)\\d\\d)\\s*[)\\]]");

    private final File file;
    private final OkHttpClient http;
    /**
     * Stays null until load() runs; after that it is the only copy that cached() reads and
     * remember() writes back to the file.
     */
    private JSONObject cache;

    SynopsisLookup(File dir, OkHttpClient http) {
        this.file = new File(dir, "synopses.json");
        // A null client stays null, so every get() throws IOException and the public methods
        // return empty results; the copy caps each whole call at 5 seconds.
        this.http = http == null ? null : http.newBuilder().callTimeout(5, TimeUnit.SECONDS).build();
    }

    // Wikipedia film summary, cached by cleaned title and year.
    String movie(String name, String year) {
        // For "Name (1999)" with a null year, title is "Name", wanted is "1999" and the key is
        // "movie:name:1999".
        String title = clean(name), wanted = year(name, year);
        if (title.isEmpty()) return "";
        String key = "movie:" + key(title) + ":" + wanted;
        JSONObject hit = cached(key);
        // A cached miss gives "" here, so the same empty answer is served until MISS_MS has
        // passed.
        if (hit != null) return hit.optString("summary");
        try {
            String summary = wikipediaFilm(title, wanted);
            // Empty summaries are stored too, which records the miss.
            remember(key, new JSONObject().put("summary", summary));
            return summary;
        } catch (IOException | JSONException | RuntimeException ignored) {
            return "";
        }
    }

    // TVmaze episode summary, falling back to the show summary.
    String episode(String name, String year, int season, int number) {
        JSONObject show = show(name, year, true);
        if (show == null) return "";
        String key = episodeSummary(show, season, number);
        // The episode lookup key is season and number joined by "x", so season 2 episode 5 reads
        // "2x5"; if that is absent the show summary is used instead.
        return key.isEmpty() ? show.optString("summary") : key;
    }

    // Return an already downloaded episode description without contacting
    // the network.
    String savedEpisode(String name, String year, int season, int number) {
        // With the network disallowed, a missing or expired entry gives "" without sending any
        // request.
        JSONObject show = show(name, year, false);
        return show == null ? "" : episodeSummary(show, season, number);
    }

    // Series-level summary from the same TVmaze lookup as episodes.
    String show(String name, String year) {
        JSONObject show = show(name, year, true);
        return show == null ? "" : show.optString("summary");
    }

    private static String episodeSummary(JSONObject show, int season, int number) {
        JSONObject episodes = show.optJSONObject("episodes");
        return episodes == null ? "" : episodes.optString(season + "x" + number);
    }

    private JSONObject show(String name, String year, boolean allowNetwork) {
        String title = clean(name), wanted = year(name, year);
        if (title.isEmpty()) return null;
        String key = "show:" + key(title) + ":" + wanted;
        JSONObject hit = cached(key);
        // With allowNetwork false, a cache miss returns null at once.
        if (hit != null || !allowNetwork) return hit;
        try {
            JSONObject result = tvmaze(title, wanted);
            // The result may be an empty object when the search found nothing; cached() then keeps
            // it only for MISS_MS.
            remember(key, result);
            return result;
        } catch (IOException | JSONException | RuntimeException ignored) {
            return null;
        }
    }

    private JSONObject tvmaze(String title, String year) throws IOException, JSONException {
        JSONObject out = new JSONObject();
        HttpUrl search = HttpUrl.get(TVMAZE + "/search/shows").newBuilder()
                .addQueryParameter("q", title).build();
        String body = get(search);
        // get() returns null on a 404, so the empty object is returned and cached as a miss.
        if (body == null) return out;
        JSONObject show = pickShow(new JSONArray(body), title, year);
        if (show == null) return out;
        out.put("summary", plain(show.optString("summary")));
        String episodes = get(HttpUrl.get(TVMAZE + "/shows/" + show.optInt("id") + "/episodes"));
        // If the episode list gives a 404, the entry keeps only the show summary.
        if (episodes != null) out.put("episodes", episodeSummaries(new JSONArray(episodes)));
        return out;
    }

    /**
     * Each search result wraps its show under "show". The first name match whose "premiered" date
     * starts with the year wins, then the first name match, then the first result holding a show.
     * For two matching shows that premiered in 2001 and 2005, year "2005" picks the second and an
     * empty year picks the first.
     */
    static JSONObject pickShow(JSONArray results, String title, String year) {
        JSONObject fallback = null, exact = null;
        for (int i = 0; i < results.length(); i++) {
            JSONObject show = results.optJSONObject(i) == null ? null : results.optJSONObject(i).optJSONObject("show");
            if (show == null) continue;
            if (fallback == null) fallback = show;
            // Names are compared through key(), so differences in case and punctuation do not
            // matter.
            if (!key(show.optString("name")).equals(key(title))) continue;
            if (!year.isEmpty() && show.optString("premiered").startsWith(year)) return show;
            if (exact == null) exact = show;
        }
        return exact != null ? exact : fallback;
    }

    /**
     * Maps "seasonxnumber" to the plain summary; episodes without a season or number, or whose
     * summary is empty after plain(), are left out.
     */
    static JSONObject episodeSummaries(JSONArray episodes) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.optJSONObject(i);
            // isNull is true both for a missing key and for a JSON null.
            if (episode == null || episode.isNull("season") || episode.isNull("number")) continue;
            String summary = plain(episode.optString("summary"));
            if (!summary.isEmpty()) out.put(episode.optInt("season") + "x" + episode.optInt("number"), summary);
        }
        return out;
    }

    /**
     * Tries three stages in turn and stops at the first non-empty extract: "Title (YEAR film)"
     * with no evidence check, then "Title (film)", then up to three opensearch titles, the last
     * two with the evidence check.
     */
    private String wikipediaFilm(String title, String year) throws IOException, JSONException {
        if (!year.isEmpty()) {
            String exact = filmSummary(title + " (" + year + " film)", year, false);
            if (!exact.isEmpty()) return exact;
        }
        String generic = filmSummary(title + " (film)", year, true);
        if (!generic.isEmpty()) return generic;
        HttpUrl search = HttpUrl.get(WIKIPEDIA + "/w/api.php").newBuilder()
                .addQueryParameter("action", "opensearch")
                .addQueryParameter("limit", "3")
                .addQueryParameter("namespace", "0")
                .addQueryParameter("format", "json")
                .addQueryParameter("search", title + (year.isEmpty() ? "" : " " + year) + " film")
                .build();
        String body = get(search);
        if (body == null) return "";
        // An opensearch reply is an array whose element 1 holds the matching article titles.
        JSONArray titles = new JSONArray(body).optJSONArray(1);
        for (int i = 0; titles != null && i < titles.length(); i++) {
            String summary = filmSummary(titles.optString(i), year, true);
            if (!summary.isEmpty()) return summary;
        }
        return "";
    }

    private String filmSummary(String article, String year, boolean requireFilmEvidence)
            throws IOException, JSONException {
        // Blank opensearch titles are skipped without a request.
        if (article.isEmpty()) return "";
        HttpUrl url = HttpUrl.get(WIKIPEDIA + "/api/rest_v1/page/summary/").newBuilder()
                .addPathSegment(article.replace(' ', '_'))
                .addQueryParameter("redirect", "true")
                .build();
        String body = get(url);
        if (body == null) return "";
        return filmExtract(new JSONObject(body), year, requireFilmEvidence);
    }

    static String filmExtract(JSONObject page, String year, boolean requireFilmEvidence) {
        // Pages whose type is not "standard", such as disambiguation pages, give "".
        if (!page.optString("type").equals("standard")) return "";
        String extract = page.optString("extract").trim();
        if (extract.isEmpty()) return "";
        // Evidence is searched in the description plus the first 300 characters of the extract,
        // lowercased. With year "1979", a lead "X is a 1979 horror film" passes both checks, while
        // "X is a 1979 novel" fails on "film".
        if (requireFilmEvidence) {
            String lead = extract.substring(0, Math.min(extract.length(), 300));
            String wikidata = page.optString("description");
            String evidence = (wikidata + " " + lead).toLowerCase(Locale.ROOT);
            if (!evidence.contains("film") && !evidence.contains("movie")) return "";
            if (!year.isEmpty() && !evidence.contains(year)) return "";
        }
        return extract;
    }

    private String get(HttpUrl url) throws IOException {
        if (http == null) throw new IOException("No network client.");
        Request request = new Request.Builder().url(url)
                .header("User-Agent", "ForgeTV/1.0 (Android TV; synopsis lookup)").build();
        try (Response response = http.newCall(request).execute()) {
            // A 404 is a normal miss and gives null; other failures throw, and the callers return
            // empty without caching.
            if (response.code() == 404) return null;
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Lookup failed (" + response.code() + ").");
            }
            return response.body().string();
        }
    }

    /**
     * A null value gives "". "<p>A &amp; B</p>\n<p>C</p>" becomes "A & B C": the paragraph break
     * becomes a space, the tags are stripped, the entity is decoded and whitespace is collapsed.
     */
    static String plain(String value) {
        if (value == null) return "";
        // Line and paragraph breaks become spaces before tags are stripped, so sentences do not
        // run together. &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return value.replaceAll("(?i)<br\\s*/?>|</p>\\s*<p>", " ").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /**
     * If GuideTokens.cleanTitle leaves "UK - Film Name (2019) HD" unchanged, the prefix, the
     * bracket group and the quality tag are removed and the trim leaves "Film Name".
     */
    static String clean(String name) {
        return GuideTokens.cleanTitle(name)
                .replaceFirst("^\\s*[A-Za-z]{2,4}\\s+-\\s+", "")
                .replaceAll("[(\\[][^)\\]]*[)\\]]", " ")
                .replaceAll("(?i)\\b(4k|uhd|fhd|hd|sd|hevc|multi[- ]?sub|multi)\\b", " ")
                .replaceAll("\\s+", " ").replaceAll("^[\\s\\-:|.]+|[\\s\\-:|.]+$", "").trim();
    }

    /**
     * The caller's year wins if it starts with 19xx or 20xx, cut to four digits, so "2019-05-01"
     * gives "2019"; otherwise the first bracketed year in the title is used, else "".
     */
    static String year(String title, String callerYear) {
        String year = callerYear == null ? "" : callerYear.trim();
        if (year.matches("(?:19|20)\\d\\d.*")) return year.substring(0, 4);
        Matcher match = YEAR.matcher(title == null ? "" : title);
        return match.find() ? match.group(1) : "";
    }

    /**
     * Lowercases and turns every run of characters that are not letters or digits into one space,
     * so "Name: The Show!" becomes "name the show".
     */
    private static String key(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private synchronized JSONObject cached(String key) {
        JSONObject hit = load().optJSONObject(key);
        if (hit == null) return null;
        boolean hasEpisode = hit.optJSONObject("episodes") != null;
        // A show entry holding an episode map, even an empty one, keeps the long TTL; an entry
        // without an "at" stamp reads 0 and has expired.
        long ttl = hit.optString("summary").isEmpty() && !hasEpisode ? MISS_MS : KEEP_MS;
        return System.currentTimeMillis() - hit.optLong("at") < ttl ? hit : null;
    }

    private synchronized void remember(String key, JSONObject out) {
        try {
            out.put("at", System.currentTimeMillis());
            load().put(key, out);
            // With 4,001 entries the cutoff is ages[2000], and the 2,000 older entries go unless
            // stamps tie.
            if (cache.length() > MAX_ENTRIES) {
                List<Long> ages = new ArrayList<>();
                Iterator<String> it = cache.keys();
                while (it.hasNext()) ages.add(at(it.next()));
                Collections.sort(ages);
                long cutoff = ages.get(ages.size() / 2);
                List<String> stale = new ArrayList<>();
                it = cache.keys();
                while (it.hasNext()) {
                    String cached = it.next();
                    if (at(cached) < cutoff) stale.add(cached);
                }
                for (String cached : stale) cache.remove(cached);
            }
        } catch (JSONException ignored) {
            return;
        }
        // The whole cache is written to a sibling ".tmp" file first, so a failed write leaves the
        // old file in place.
        File temporary = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            writer.write(cache.toString());
        } catch (IOException ignored) {
            temporary.delete();
            return;
        }
        // If the rename fails while the target exists, the old file is deleted and the rename is
        // tried again.
        if (!temporary.renameTo(file)) {
            file.delete();
            temporary.renameTo(file);
        }
    }

    /**
     * Values that are not objects count as age 0, so eviction removes them first.
     */
    private long at(String key) {
        JSONObject value = cache.optJSONObject(key);
        return value == null ? 0 : value.optLong("at");
    }

    /**
     * The file is read only once; a missing, unreadable or malformed file gives an empty cache,
     * which the next remember() overwrites.
     */
    private JSONObject load() {
        if (cache != null) return cache;
        cache = new JSONObject();
        if (!file.isFile()) return cache;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            cache = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            cache = new JSONObject();
        }
        return cache;
    }
}

/*
 * Looks up artwork, ratings and a synopsis for a movie or TV title from a remote web API and keeps
 * the answers in a JSON file cache. find builds a cache bucket from the kind and either a numeric
 * id or a cleaned title and year, and returns a fresh cached entry when there is one. Otherwise it
 * resolves the id by search when needed, fetches details with images and age ratings appended,
 * reduces them to a small result object, and stores it. Cache access goes through synchronized
 * methods that lazily load the file once into a shared in-memory object. Each store writes the
 * whole cache back to disk.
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

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * On-device lookup of title artwork and metadata, cached in a JSON file.
 */
final class TitleArt {
    private static final String API = "https://api.themoviedb.org/3";
    private static final String IMAGES = "https://image.tmdb.org/t/p/";
    private static final int VERSION = 5;
    /**
     * Entries that hold a logo or backdrop stay fresh this long; entries without either, including
     * cached misses, expire after MISS_MS.
     */
    private static final long KEEP_MS = TimeUnit.DAYS.toMillis(30);
    private static final long MISS_MS = TimeUnit.DAYS.toMillis(3);
    /**
     * Once the cache holds more than this many buckets, prune drops roughly the older half before
     * writing.
     */
    private static final int MAX_ENTRIES = 4_000;

    private final File file;
    private final String key;
    private final OkHttpClient http;
    /**
     * Null until load first runs; after that it is the single in-memory copy that cached, remember
     * and prune all read and change.
     */
    private JSONObject cache;

    TitleArt(File directory, OkHttpClient client, String providerKey) {
        file = new File(directory, "title-art.json");
        key = providerKey == null ? "" : providerKey.trim();
        // A derived client, so the six-second call timeout applies only to these lookups; a null
        // client leaves the feature disabled.
        http = client == null ? null : client.newBuilder()
                .callTimeout(6, TimeUnit.SECONDS).build();
    }

    boolean enabled() {
        return !key.isEmpty() && http != null;
    }

    JSONObject find(String type, String providerId, String title, String year) {
        if (!enabled()) return null;
        String kind = type.equals("movie") ? "movie" : "tv";
        String cleanTitle = SynopsisLookup.clean(title);
        String cleanYear = SynopsisLookup.year(title, year);
        String id = providerId == null ? "" : providerId.trim();
        // Only 1 to 10 digits with no leading zero count as an id; anything else falls back to a
        // title search.
        if (!id.matches("[1-9]\\d{0,9}")) id = "";
        if (id.isEmpty() && cleanTitle.isEmpty()) return null;

        // The bucket example: a TV title "Foo" with year "1999" and no id becomes "tv:q:foo:1999",
        // while id "123" gives "tv:123".
        String bucket = kind + ":" + (id.isEmpty()
                ? "q:" + cleanTitle.toLowerCase(Locale.ROOT) + ":" + cleanYear : id);
        JSONObject hit = cached(bucket);
        if (hit != null) return hit;

        try {
            // If the search finds nothing the id stays empty and an empty result is stored, so the
            // miss is cached for MISS_MS.
            if (id.isEmpty()) id = search(kind, cleanTitle, cleanYear);
            JSONObject result = new JSONObject();
            if (!id.isEmpty()) {
                JSONObject meta = details(kind, id);
                JSONObject art = pick(
                        meta.optJSONObject("images") == null ? new JSONObject()
                                : meta.optJSONObject("images"),
                        language());
                String localized = name(meta);
                if (!localized.isEmpty()) art.put("name", localized);
                JSONObject ratings = AgeRating.read(meta.optJSONObject(
                        kind.equals("movie") ? "release_dates" : "content_ratings"),
                        kind.equals("movie"));
                if (ratings.length() > 0) art.put("ratings", ratings);
                String score = score(meta);
                if (!score.isEmpty()) art.put("rating", score);
                String synopsis = overview(meta);
                if (!synopsis.isEmpty()) art.put("overview", synopsis);
                result = art;
            }
            // remember adds "at" and "v" to the result, so the returned object carries those
            // fields too.
            remember(bucket, result);
            return result;
        } catch (IOException | JSONException | RuntimeException failed) {
            // A null return means the lookup failed and nothing was cached, unlike an empty
            // object, which means nothing was found.
            return null;
        }
    }

    private String search(String kind, String query, String year)
            throws IOException, JSONException {
        HttpUrl.Builder url = HttpUrl.get(API + "/search/" + kind)
                .newBuilder().addQueryParameter("api_key", key)
                .addQueryParameter("query", query);
        if (!year.isEmpty()) url.addQueryParameter(
                kind.equals("movie") ? "year" : "first_air_date_year", year);
        String body = get(url.build());
        if (body == null) return "";
        JSONArray list = new JSONObject(body).optJSONArray("results");
        JSONObject first = list == null ? null : list.optJSONObject(0);
        // Only the first search hit is used.
        return first == null ? "" : String.valueOf(first.optLong("id"));
    }

    private JSONObject details(String kind, String id) throws IOException, JSONException {
        String body = get(HttpUrl.get(API + "/" + kind + "/" + id).newBuilder()
                .addQueryParameter("api_key", key)
                .addQueryParameter("language", language())
                .addQueryParameter("append_to_response",
                        "images,".concat(kind.equals("movie")
                                ? "release_dates" : "content_ratings"))
                .addQueryParameter("include_image_language", language() + ",en,null")
                .build());
        // A 404 yields an empty object, so find stores a result without art.
        return body == null ? new JSONObject() : new JSONObject(body);
    }

    /**
     * Prefers the localized title ("title" for movies, "name" for TV) and falls back to the
     * original title when that is blank.
     */
    static String name(JSONObject meta) {
        String value = meta.optString("title", meta.optString("name")).trim();
        return value.isEmpty()
                ? meta.optString("original_title", meta.optString("original_name")).trim()
                : value;
    }

    static String overview(JSONObject meta) {
        return meta.isNull("overview") ? "" : meta.optString("overview").trim();
    }

    /**
     * Needs at least one vote and a positive average; for example 7.46 becomes "7.5", with a dot
     * in any locale.
     */
    static String score(JSONObject meta) {
        double value = meta.optDouble("vote_average", 0);
        return meta.optInt("vote_count") > 0 && value > 0
                ? String.format(Locale.US, "%.1f", value) : "";
    }

    /** Numeric ratings go to 1 dp, zero or less becomes empty; other text stays verbatim. */
    static String oneDecimal(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) return "";
        try {
            // A decimal comma is accepted, so "6,47" parses as 6.47 and returns "6.5".
            double parsed = Double.parseDouble(trimmed.replace(',', '.'));
            if (Double.isNaN(parsed) || Double.isInfinite(parsed)) return trimmed;
            if (parsed <= 0) return "";
            return String.format(Locale.US, "%.1f", parsed);
        } catch (NumberFormatException notNumeric) {
            return trimmed;
        }
    }

    private static String language() {
        String value = Locale.getDefault().getLanguage();
        return value == null || value.isEmpty() ? "en" : value;
    }

    /**
     * Logos prefer the device language, then English, then any language; backdrops prefer images
     * with no language, then the device language, then English.
     */
    static JSONObject pick(JSONObject images, String language) throws JSONException {
        JSONObject out = new JSONObject();
        String logo = best(images.optJSONArray("logos"), language, "en", null);
        String art = best(images.optJSONArray("backdrops"), "", language, "en");
        // An .svg logo path is rewritten to .png, in any letter case.
        if (logo != null) out.put("logo", IMAGES + "w500" + logo.replaceAll("(?i)\\.svg$", ".png"));
        if (art != null) out.put("backdrop", IMAGES + "w1280" + art);
        return out;
    }

    /** Rewrites a smaller image size in the URL to the w1280 size. */
    static String largeBackdrop(String url) {
        // For example ".../t/p/w300/a.jpg" becomes ".../t/p/w1280/a.jpg"; other hosts and sizes
        // pass through unchanged.
        return url == null ? null : url.replaceFirst(
                "^(https?://image\\.tmdb\\.org/t/p/)(?:w(?:92|154|185|300|342|500|780)|h632)/",
                "$1w1280/");
    }

    /**
     * Preference order wins over array order: every image is checked for the first language before
     * any image is checked for the second. A null preference accepts any language, and a missing
     * or null iso_639_1 counts as "".
     */
    private static String best(JSONArray images, String... preferred) {
        if (images == null) return null;
        for (String language : preferred) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image == null) continue;
                String path = image.optString("file_path");
                String locale = image.isNull("iso_639_1") ? "" : image.optString("iso_639_1");
                if (path.startsWith("/") && (language == null || locale.equals(language))) return path;
            }
        }
        return null;
    }

    private String get(HttpUrl url) throws IOException {
        try (Response response = http.newCall(new Request.Builder()
                .url(url).header("Accept", "application/json").build()).execute()) {
            // A 404 becomes null so callers can treat it as not found; any other failure status
            // throws and makes find return null.
            if (response.code() == 404) return null;
            if (!response.isSuccessful() || response.body() == null)
                throw new IOException("Lookup failed (" + response.code() + ").");
            // The body is read inside the try so it is consumed before the response is closed.
            return response.body().string();
        }
    }

    private synchronized JSONObject cached(String bucket) {
        JSONObject entry = load().optJSONObject(bucket);
        // Entries written under an older VERSION are treated as absent and get fetched again.
        if (entry == null || entry.optInt("v") < VERSION) return null;
        long ttl = entry.has("logo") || entry.has("backdrop") ? KEEP_MS : MISS_MS;
        return System.currentTimeMillis() - entry.optLong("at") < ttl ? entry : null;
    }

    private synchronized void remember(String bucket, JSONObject value) {
        try {
            value.put("at", System.currentTimeMillis()).put("v", VERSION);
            load().put(bucket, value);
        } catch (JSONException ignored) {
            return;
        }
        // Pruning happens after the new value is added, so a fresh entry is never older than the
        // cutoff and survives.
        if (cache.length() > MAX_ENTRIES) prune();
        // The cache is written to a temporary file first, so a failed write leaves the previous
        // file in place.
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer output = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            output.write(cache.toString());
        } catch (IOException failed) {
            tmp.delete();
            return;
        }
        // If the rename fails, for example because the target exists on some platforms, the old
        // file is deleted and the rename tried again.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file); }
    }

    private void prune() {
        List<Long> seen = new ArrayList<>();
        Iterator<String> keys = cache.keys();
        while (keys.hasNext()) seen.add(at(keys.next()));
        Collections.sort(seen);
        // Cutoff is the median timestamp; for 4,001 entries it is the 2,001st smallest, and only
        // strictly older entries go, so at most 2,000 are removed and ties with the cutoff stay.
        long cutoff = seen.get(seen.size() / 2);
        List<String> stale = new ArrayList<>();
        keys = cache.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            if (at(next) < cutoff) stale.add(next);
        }
        for (String next : stale) cache.remove(next);
    }

    private long at(String bucket) {
        JSONObject entry = cache.optJSONObject(bucket);
        return entry == null ? 0 : entry.optLong("at");
    }

    private JSONObject load() {
        if (cache != null) return cache;
        cache = new JSONObject();
        if (!file.isFile()) return cache;
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[16_384]; int size;
            while ((size = input.read(chunk)) > 0) out.write(chunk, 0, size);
            cache = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) { cache = new JSONObject(); }
        return cache;
    }
}

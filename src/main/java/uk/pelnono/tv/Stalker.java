/*
 * Covers reading a Stalker portal login and talking to the portal. Static helpers turn a typed
 * portal address and MAC into one fixed form, and Config applies them to a playlist's JSON. Client
 * holds the portal path and token as shared state. The first call() logs in (handshake, then
 * profile), and every later request reuses the token. channels() and vod() page through the
 * portal's lists and reshape each row into the app's JSON items. link() later turns a stored
 * stalker_cmd into a stream address.
 */
package uk.pelnono.tv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stalker (MAG set-top box) portal logins: normalising the portal and MAC, and a client that
 * logs in with the MAC, lists channels and on-demand titles, and asks for playable links.
 */
final class Stalker {
    /** The box the portal is told it is talking to. */
    static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 "
        + "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
    /**
     * The backreference \1 makes every separator repeat the first one. So 00:1A:79:12:34:56 and
     * 001a79123456 match, but a mix such as 00:1A-79:12:34:56 does not.
     */
    private static final String MAC = "(?i)[0-9a-f]{2}([:-]?)[0-9a-f]{2}(\\1[0-9a-f]{2}){4}";

    /**
     * No instances; only the static helpers and nested classes are used.
     */
    private Stalker() { }

    /**
     * Accepts a bare host, the portal page (/c/, /c/index.html) or its API (/server/load.php,
     * /portal.php) and gives the portal's base URL, or "" when the value is unusable.
     */
    static String normalisePortal(String raw) {
        // A null and a blank value both end up returning "".
        String input = raw == null ? "" : raw.trim();
        if (input.isEmpty()) return "";
        // A scheme is added first because HttpUrl.parse returns null for text without http or
        // https.
        if (!input.matches("(?i)^https?://.*")) input = "http://" + input;
        HttpUrl parsed = HttpUrl.parse(input);
        if (parsed == null) return "";
        // Trailing slashes go first so the suffix match below works. For example,
        // "host:8080/stalker_portal/c/" becomes path "/stalker_portal/c" and then
        // "/stalker_portal".
        String path = parsed.encodedPath().replaceAll("/+$", "");
        // Only one known suffix is removed, and only at the end of the path; slashes it leaves
        // behind are trimmed again.
        path = path.replaceFirst("(?i)/(c/index\\.html|c|server/load\\.php|portal\\.php)$", "")
            .replaceAll("/+$", "");
        // The port is kept only when it is not the scheme's default: http on 80 drops it, 8080
        // stays. Query and fragment are always dropped.
        String port = parsed.port() == HttpUrl.defaultPort(parsed.scheme()) ? "" : ":" + parsed.port();
        return parsed.scheme() + "://" + parsed.host() + port + path;
    }

    /** Six hex pairs, with colons, dashes or nothing between them, as 00:1A:79:12:34:56; else null. */
    static String normaliseMac(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (!value.matches(MAC)) return null;
        // Example: "001a79123456" stays "001A79123456" here. The loop then takes pairs at 0, 2, …,
        // 10 to give "00:1A:79:12:34:56".
        String hex = value.replaceAll("[:-]", "").toUpperCase(Locale.ROOT);
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) mac.append(i == 0 ? "" : ":").append(hex, i, i + 2);
        return mac.toString();
    }

    /** A MAC under the MAG boxes' 00:1A:79 prefix, which portals expect. */
    static String generateMac(Random random) {
        // Each nextInt(256) is 0 to 255, so %02X always gives exactly two hex digits.
        return String.format(Locale.ROOT, "00:1A:79:%02X:%02X:%02X",
            random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    /** The portal page a box loads, sent as the Referer of every portal call. */
    static String referer(String portal) {
        // The portal is stored without a trailing slash, so "/c/" is appended directly.
        return portal + "/c/";
    }

    static Client client(OkHttpClient http, JSONObject playlistConfig) {
        return new Client(http, new Config(playlistConfig));
    }

    /** The login a playlist carries. The MAC is empty when the caller gave none. */
    static final class Config {
        /**
         * serial and both device ids are sent as given in get_profile; optString makes missing
         * ones "".
         */
        final String portal, mac, serial, deviceId, deviceId2;
        final String userAgent = USER_AGENT;

        Config(JSONObject playlist) {
            portal = normalisePortal(playlist.optString("portal"));
            String given = normaliseMac(playlist.optString("mac"));
            // An unusable MAC is stored as "", which call() rejects before any request is made.
            mac = given == null ? "" : given;
            serial = playlist.optString("serial");
            deviceId = playlist.optString("device_id");
            deviceId2 = playlist.optString("device_id2");
        }
    }

    /** One portal session. Every call blocks, so callers keep it off the UI thread. */
    static final class Client {
        final Config config;
        private final OkHttpClient http;
        /**
         * login() sets both. A null token means not logged in, and api records which of the two
         * paths answered.
         */
        private String api, token;

        Client(OkHttpClient http, Config config) {
            this.http = http;
            this.config = config;
        }

        /**
         * A playable address for a channel ("itv") or title ("vod") command. Episode is the
         * series episode number, or 0. The portal's "ffmpeg " or "ffrt " prefix is dropped.
         */
        String link(String type, String cmd, int episode) throws IOException {
            // Episode 0 or below sends an empty series parameter. optJSONObject gives null when
            // "js" is missing or not an object.
            JSONObject js = call(type, "create_link", "cmd", cmd,
                "series", episode > 0 ? String.valueOf(episode) : "", "forced_storage", "undefined",
                "disable_ad", "0", "download", "0").optJSONObject("js");
            String url = js == null ? "" : js.optString("cmd").trim().replaceFirst("^(?i)(ffmpeg|ffrt)\\s+", "");
            // Only a single http(s) address with no whitespace is accepted; anything else,
            // including "", fails here.
            if (!url.matches("(?i)^https?://\\S+$")) throw new IOException("The portal didn't give an address for this.");
            return url;
        }

        /**
         * Live channels shaped like Xtream's: id (sourceId-portal id), name, group, number, logo,
         * tvg_id, with the portal's cmd under stalker_cmd for link("itv", ...).
         */
        List<JSONObject> channels(String sourceId) throws IOException {
            // The genres are fetched first; this call also performs the login when none has
            // happened yet.
            Map<String, String> genres = categories("itv", "get_genres");
            JSONObject js = call("itv", "get_all_channels").optJSONObject("js");
            JSONArray data = js == null ? null : js.optJSONArray("data");
            List<JSONObject> channels = new ArrayList<>();
            Set<Integer> taken = new HashSet<>();
            try {
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject row = data.optJSONObject(i);
                    // Rows without an id or cmd are skipped: the id builds the channel id and
                    // link() needs the cmd.
                    if (row == null || row.optString("id").isEmpty() || row.optString("cmd").isEmpty()) continue;
                    int number = row.optInt("number");
                    // A number is kept only if it is 1 to 99999 and not already taken. Duplicates
                    // and out-of-range values become 0 and are renumbered below.
                    if (number <= 0 || number >= 100000 || !taken.add(number)) number = 0;
                    String name = row.optString("name").trim();
                    // An unknown or missing genre id falls back to the "Channels" group.
                    String group = genres.get(row.optString("tv_genre_id"));
                    channels.add(new JSONObject().put("id", sourceId + "-" + row.optString("id"))
                        .put("name", name.isEmpty() ? "Channel " + row.optString("id") : name)
                        .put("group", group == null ? "Channels" : group).put("number", number)
                        .put("logo", image(row.optString("logo"))).put("tvg_id", row.optString("xmltv_id"))
                        .put("stalker_cmd", row.optString("cmd")));
                }
                // Channels without a number get the lowest free numbers, in list order. With 1 and
                // 3 taken, two such channels get 2 and 4.
                int next = 1;
                for (JSONObject channel : channels) {
                    if (channel.optInt("number") != 0) continue;
                    while (taken.contains(next)) next++;
                    channel.put("number", next);
                    taken.add(next++);
                }
            } catch (JSONException shouldNotHappen) { throw new IOException(shouldNotHappen.getMessage()); }
            // An empty result is an error, not an empty list.
            if (channels.isEmpty()) throw new IOException("The portal returned no live channels.");
            return channels;
        }

        /**
         * Movies, and series with their episodes, shaped for VodCatalogue.saveM3u. Each playable
         * item carries stalker_cmd and stalker_episode for link("vod", ...); movies keep an empty
         * url so they are stored whole. A title with a series list of episode numbers is a show.
         */
        List<JSONObject> vod(String playlistId) throws IOException {
            List<JSONObject> items = new ArrayList<>();
            // Ids already seen are skipped, so a title listed under several categories is kept
            // once, in the first category that lists it.
            Set<String> seen = new HashSet<>();
            try {
                for (Map.Entry<String, String> category : categories("vod", "get_categories").entrySet()) {
                    // Paging starts at 1 and stops on an empty page or once the rows counted reach
                    // total_items. A missing total_items reads as 0, so only page one is read.
                    for (int page = 1, listed = 0;; page++) {
                        JSONObject js = call("vod", "get_ordered_list", "category", category.getKey(),
                            "p", String.valueOf(page), "sortby", "added").optJSONObject("js");
                        JSONArray data = js == null ? null : js.optJSONArray("data");
                        if (data == null || data.length() == 0) break;
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject row = data.optJSONObject(i);
                            if (row != null && seen.add(row.optString("id"))) title(playlistId, row, category.getValue(), items);
                        }
                        listed += data.length();
                        // js is non-null here because data came from it.
                        if (listed >= js.optInt("total_items")) break;
                    }
                }
            } catch (JSONException shouldNotHappen) { throw new IOException(shouldNotHappen.getMessage()); }
            return items;
        }

        private void title(String playlistId, JSONObject row, String category, List<JSONObject> items)
                throws JSONException {
            String id = row.optString("id"), cmd = row.optString("cmd"), name = row.optString("name").trim();
            if (id.isEmpty() || cmd.isEmpty()) return;
            JSONArray series = row.optJSONArray("series");
            // A non-empty series array marks a show; anything else is a movie.
            boolean show = series != null && series.length() > 0;
            // The kind in the id keeps movies, series and episodes from one playlist apart.
            JSONObject item = new JSONObject().put("id", playlistId + (show ? ":series:" : ":movie:") + id)
                .put("kind", show ? "series" : "movie").put("title", name.isEmpty() ? "Untitled" : name)
                .put("category", category).put("plot", row.optString("description"));
            String poster = image(row.optString("screenshot_uri"));
            if (!poster.isEmpty()) item.put("poster", poster);
            // Each pair is the item key and the portal key; empty and "0" values are treated as
            // unknown and left out.
            for (String[] field : new String[][] { { "year", "year" }, { "rating", "rating_imdb" }, { "genre", "genres_str" } }) {
                String value = row.optString(field[1]).trim();
                if (!value.isEmpty() && !value.equals("0")) item.put(field[0], value);
            }
            if (!show) {
                // The portal's time is multiplied by 60 before it is stored as duration.
                if (row.optInt("time") > 0) item.put("duration", row.optInt("time") * 60);
                items.add(item.put("url", "").put("stalker_cmd", cmd).put("stalker_episode", 0));
                return;
            }
            // The show entry itself carries no cmd; each playable episode follows it with the
            // shared cmd and its own number.
            items.add(item);
            for (int i = 0; i < series.length(); i++) {
                // optInt gives 0 for non-numeric entries, so they are skipped along with
                // non-positive numbers. Every episode is put in season 1.
                int episode = series.optInt(i);
                if (episode <= 0) continue;
                JSONObject out = new JSONObject().put("id", playlistId + ":episode:" + id + ":" + episode)
                    .put("kind", "episode").put("series_id", item.getString("id")).put("series", item.getString("title"))
                    .put("season", 1).put("episode", episode).put("title", "Episode " + episode)
                    .put("category", category).put("plot", "").put("stalker_cmd", cmd).put("stalker_episode", episode);
                if (!poster.isEmpty()) out.put("poster", poster);
                items.add(out);
            }
        }

        /** Category id to title, without the portal's "*" (all) entry. */
        private Map<String, String> categories(String type, String action) throws IOException {
            // Insertion order keeps the portal's category order, which vod() walks in turn.
            Map<String, String> names = new LinkedHashMap<>();
            JSONArray js = call(type, action).optJSONArray("js");
            for (int i = 0; js != null && i < js.length(); i++) {
                JSONObject row = js.optJSONObject(i);
                if (row != null && !row.optString("id").isEmpty() && !row.optString("id").equals("*")) {
                    // "Uncategorised" is used only when the row has no title field.
                    names.put(row.optString("id"), row.optString("title", "Uncategorised").trim());
                }
            }
            return names;
        }

        /** Logos and posters may be given relative to the portal. */
        private String image(String value) {
            if (value.isEmpty()) return "";
            // Relative values are resolved against the portal base. The result is kept only if
            // M3uParser.isRemote accepts it; otherwise it is "".
            String resolved = M3uParser.resolve(config.portal + "/", value);
            return M3uParser.isRemote(resolved) ? resolved : "";
        }

        /** Logs in on first use: handshake for the token, then the box's profile. */
        private void login() throws IOException {
            JSONObject hello;
            // load.php is tried first. A 404 switches to portal.php for one retry, and a second
            // 404 propagates as Missing.
            api = config.portal + "/server/load.php";
            try {
                hello = get("stb", "handshake", "token", "");
            } catch (Missing tryOlderPath) {
                api = config.portal + "/portal.php";
                hello = get("stb", "handshake", "token", "");
            }
            String given = hello.optJSONObject("js") == null ? "" : hello.optJSONObject("js").optString("token");
            if (given.isEmpty()) throw new IOException("The portal did not let this box in.");
            // The token is stored before get_profile so the profile request carries the
            // Authorization header.
            token = given;
            JSONObject profile = get("stb", "get_profile", "hd", "1", "sn", config.serial, "stb_type", "MAG250",
                "device_id", config.deviceId, "device_id2", config.deviceId2).optJSONObject("js");
            // A missing status counts as 0, which is accepted. A failure clears the token so the
            // next call logs in afresh.
            if (profile == null || profile.optInt("status", 0) != 0) {
                token = null;
                throw new IOException("The portal did not accept this MAC address.");
            }
        }

        /**
         * Synchronized on the client: one thread logs in while others wait, then they reuse its
         * token.
         */
        private synchronized JSONObject call(String type, String action, String... extra) throws IOException {
            // Both checks run before any network request.
            if (config.portal.isEmpty()) throw new IOException("Enter the portal address from your provider.");
            if (config.mac.isEmpty()) throw new IOException("This portal login has no MAC address.");
            if (token == null) login();
            return get(type, action, extra);
        }

        private JSONObject get(String type, String action, String... extra) throws IOException {
            HttpUrl base = HttpUrl.parse(api);
            if (base == null) throw new IOException("Check the portal address.");
            HttpUrl.Builder url = base.newBuilder().addQueryParameter("type", type).addQueryParameter("action", action);
            // Extras are name and value pairs; an odd trailing element is ignored.
            for (int i = 0; i + 1 < extra.length; i += 2) url.addQueryParameter(extra[i], extra[i + 1]);
            url.addQueryParameter("JsHttpRequest", "1-xml");
            Request.Builder request = new Request.Builder().url(url.build())
                .header("User-Agent", config.userAgent)
                .header("X-User-Agent", "Model: MAG250; Link: WiFi")
                .header("Referer", referer(config.portal))
                .header("Cookie", "mac=" + Xtream.segment(config.mac) + "; stb_lang=en; timezone="
                    + Xtream.segment(TimeZone.getDefault().getID()));
            // During the handshake the token is still null, so no Authorization header is sent.
            if (token != null && !token.isEmpty()) request.header("Authorization", "Bearer " + token);
            try (Response response = http.newCall(request.build()).execute()) {
                // A 404 becomes Missing so login() can try the other path; other callers see it as
                // an IOException.
                if (response.code() == 404) throw new Missing();
                if (response.code() == 401 || response.code() == 403) {
                    throw new IOException("The portal did not accept this MAC address.");
                }
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IOException("The portal answered with an error (" + response.code() + ").");
                }
                try {
                    // The body must be a JSON object; a JSON array or plain text is reported as
                    // unreadable.
                    return new JSONObject(response.body().string());
                } catch (JSONException unreadable) {
                    throw new IOException("The portal sent an answer this app cannot read.");
                }
            }
        }
    }

    /** No portal at this path. */
    private static final class Missing extends IOException {
        Missing() { super("No Stalker portal was found at this address."); }
    }
}

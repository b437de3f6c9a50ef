package uk.pelnono.tv;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Xtream Codes helpers: normalisation, URL building, login, and channel/EPG parsing. */
final class Xtream {
    static final String REFUSED = "The provider refused this username or password.";

    private Xtream() { }

    /** Accepts server roots, bare hosts, and player_api.php URLs, returning a clean base URL. */
    static String normaliseServer(String value) {
        String input = value == null ? "" : value.trim();
        if (input.isEmpty()) return "";
        if (!input.matches("(?i)^https?://.*")) input = "http://" + input;
        HttpUrl parsed = HttpUrl.parse(input);
        if (parsed == null) return "";
        String path = parsed.encodedPath();
        int phpAt = path.toLowerCase(Locale.ROOT).indexOf(".php");
        if (phpAt >= 0) path = path.substring(0, path.lastIndexOf('/', phpAt));
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String port = parsed.port() == HttpUrl.defaultPort(parsed.scheme()) ? "" : ":" + parsed.port();
        return parsed.scheme() + "://" + parsed.host() + port + path;
    }

    /** Extracts {server, username, password} from an http(s) get.php link, or null. */
    static String[] loginFromLink(String value) {
        HttpUrl parsed = value == null ? null : HttpUrl.parse(value.trim());
        if (parsed == null || !parsed.encodedPath().toLowerCase(Locale.ROOT).endsWith("/get.php")) return null;
        String user = parsed.queryParameter("username");
        String password = parsed.queryParameter("password");
        if (user == null || password == null || user.isEmpty() || password.isEmpty()) return null;
        return new String[]{normaliseServer(value), user, password};
    }

    static HttpUrl api(String server, String user, String password, String action, String... extra) {
        HttpUrl base = HttpUrl.parse(server + "/player_api.php");
        if (base == null) throw new IllegalArgumentException("Check the server address.");
        HttpUrl.Builder builder = base.newBuilder()
            .addQueryParameter("username", user)
            .addQueryParameter("password", password);
        if (action != null) builder.addQueryParameter("action", action);
        for (int i = 0; i + 1 < extra.length; i += 2) builder.addQueryParameter(extra[i], extra[i + 1]);
        return builder.build();
    }

    /** URL to the provider's full XMLTV program guide. */
    static String xmltvUrl(String server, String user, String password) {
        HttpUrl base = HttpUrl.parse(server + "/xmltv.php");
        if (base == null) return "";
        return base.newBuilder()
            .addQueryParameter("username", user)
            .addQueryParameter("password", password)
            .build()
            .toString();
    }

    static String liveUrl(String server, String user, String password, String streamId, boolean hls) {
        return server + "/live/" + segment(user) + "/" + segment(password) + "/" + segment(streamId)
            + (hls ? ".m3u8" : ".ts");
    }

    static String segment(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException shouldNotHappen) {
            throw new IllegalStateException(shouldNotHappen);
        }
    }

    /** Test the credentials against the provider, throwing IOException with a useful message. */
    static void checkLogin(okhttp3.OkHttpClient client, String server, String user, String password)
            throws IOException {
        JsonObject userInfo = null;
        try (Response response = client.newCall(new Request.Builder()
                .url(api(server, user, password, null)).build()).execute()) {
            if (response.code() == 401 || response.code() == 403) throw new IOException(REFUSED);
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("The provider answered with an error (" + response.code()
                    + "). Check the server address.");
            }
            JsonElement root = null;
            try {
                root = JsonParser.parseReader(response.body().charStream());
            } catch (RuntimeException ignored) {
                // Reported with friendly copy just below.
            }
            if (root != null && root.isJsonObject() && root.getAsJsonObject().has("user_info")
                    && root.getAsJsonObject().get("user_info").isJsonObject()) {
                userInfo = root.getAsJsonObject().getAsJsonObject("user_info");
            }
        }
        if (userInfo == null) throw new IOException("That address is not an Xtream Codes server.");
        String auth = userInfo.has("auth") && !userInfo.get("auth").isJsonNull()
            ? userInfo.get("auth").getAsString() : "0";
        if (!auth.equals("1")) throw new IOException(REFUSED);
        String status = userInfo.has("status") && !userInfo.get("status").isJsonNull()
            ? userInfo.get("status").getAsString() : "Active";
        if (!status.equalsIgnoreCase("Active")) {
            throw new IOException("The provider says this subscription is " + status.toLowerCase(Locale.ROOT) + ".");
        }
    }

    /**
     * Fetches and summarises the provider's account status (expiry, connection limits, trial)
     * from the player_api.php root call. Throws IOException with a readable message on failure.
     */
    static JSONObject account(okhttp3.OkHttpClient client, String server, String user, String password)
            throws IOException {
        try (Response response = client.newCall(new Request.Builder()
                .url(api(server, user, password, null)).build()).execute()) {
            if (response.code() == 401 || response.code() == 403) throw new IOException(REFUSED);
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("The provider answered with an error (" + response.code() + ").");
            }
            JsonElement root = null;
            try {
                root = JsonParser.parseReader(response.body().charStream());
            } catch (RuntimeException unreadable) {
                throw new IOException("The provider's answer couldn't be read.");
            }
            return accountInfo(root);
        }
    }

    /** Pure transform of a player_api.php root document into the account summary. */
    static JSONObject accountInfo(JsonElement root) throws IOException {
        JsonObject userInfo = root != null && root.isJsonObject()
            && root.getAsJsonObject().has("user_info")
            && root.getAsJsonObject().get("user_info").isJsonObject()
            ? root.getAsJsonObject().getAsJsonObject("user_info") : null;
        if (userInfo == null) throw new IOException("The provider didn't send account details.");
        String auth = userInfo.has("auth") && !userInfo.get("auth").isJsonNull()
            ? userInfo.get("auth").getAsString() : "1";
        if (!auth.equals("1")) throw new IOException(REFUSED);
        JSONObject account = new JSONObject();
        try {
            account.put("status", string(userInfo, "status", "Active"));
            account.put("expires", number(userInfo, "exp_date"));
            account.put("active_connections", number(userInfo, "active_cons"));
            account.put("max_connections", number(userInfo, "max_connections"));
            account.put("trial", string(userInfo, "is_trial", "0").equals("1"));
            JsonElement server = root.getAsJsonObject().get("server_info");
            if (server != null && server.isJsonObject()) {
                account.put("timezone", string(server.getAsJsonObject(), "timezone", ""));
            }
        } catch (JSONException shouldNotHappen) {
            throw new IOException(shouldNotHappen.getMessage());
        }
        return account;
    }

    private static String string(JsonObject o, String key, String fallback) {
        if (!o.has(key) || o.get(key).isJsonNull()) return fallback;
        try {
            return o.get(key).getAsString();
        } catch (RuntimeException exotic) {
            return fallback;
        }
    }

    private static long number(JsonObject o, String key) {
        try { return Long.parseLong(string(o, key, "0").trim()); } catch (NumberFormatException e) { return 0; }
    }

    static java.util.List<JSONObject> liveChannels(okhttp3.OkHttpClient client, String server,
            String user, String password, String sourceId) throws IOException {
        return liveChannels(client, server, user, password, sourceId, null);
    }

    static java.util.List<JSONObject> liveChannels(okhttp3.OkHttpClient client, String server,
            String user, String password, String sourceId, ByteCounter.Listener traffic) throws IOException {
        Map<String, String> categories = new HashMap<>();
        try (Response response = client.newCall(new Request.Builder()
                .url(api(server, user, password, "get_live_categories")).build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                try { categories = categories(response.body().charStream()); }
                catch (RuntimeException | IOException ignored) { /* providers vary */ }
            }
        }
        try (Response response = client.newCall(new Request.Builder()
                .url(api(server, user, password, "get_live_streams")).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("The provider did not send its channel list (" + response.code() + ").");
            }
            java.util.List<JSONObject> channels;
            try {
                channels = streams(new java.io.InputStreamReader(
                    new ByteCounter(response.body().byteStream(), traffic), java.nio.charset.StandardCharsets.UTF_8), categories, sourceId);
            } catch (IllegalStateException | NumberFormatException | com.google.gson.JsonParseException oddShape) {
                throw new IOException("The provider sent a channel list this app cannot read ("
                    + oddShape.getClass().getSimpleName() + ").");
            } catch (OutOfMemoryError tooBig) {
                throw new IOException("This channel list is too large for this TV's memory.");
            }
            if (channels.isEmpty()) throw new IOException("The provider returned no live channels.");
            return channels;
        }
    }

    /** A hostile catalogue may contain any JSON shape; only usable objects are accepted. */
    static Map<String, String> categories(java.io.Reader body) throws IOException {
        Map<String, String> categories = new HashMap<>();
        JsonReader reader = new JsonReader(body);
        if (reader.peek() != JsonToken.BEGIN_ARRAY) return categories;
        reader.beginArray();
        while (reader.hasNext()) {
            Map<String, String> row = object(reader);
            if (row != null && row.get("category_id") != null) {
                categories.put(row.get("category_id"), row.getOrDefault("category_name", "Channels"));
            }
        }
        reader.endArray();
        return categories;
    }

    /** Stream channels from a hostile provider list. Exact duplicates and collisions are rejected. */
    static java.util.List<JSONObject> streams(java.io.Reader body, Map<String, String> categories,
                                               String sourceId) throws IOException {
        java.util.List<JSONObject> channels = new java.util.ArrayList<>();
        java.util.Set<String> streamIds = new java.util.HashSet<>();
        java.util.Set<Integer> taken = new java.util.HashSet<>();
        JsonReader reader = new JsonReader(body);
        if (reader.peek() != JsonToken.BEGIN_ARRAY) return channels;
        reader.setLenient(true);
        reader.beginArray();
        try {
            while (reader.hasNext()) {
                Map<String, String> row = object(reader);
                if (row == null) continue;
                String streamId = row.get("stream_id");
                if (streamId == null || streamId.isEmpty() || !streamIds.add(streamId)) continue;
                int number = 0;
                try { number = (int)Double.parseDouble(row.getOrDefault("num", "0")); } catch (NumberFormatException ignored) { }
                if (number <= 0 || number >= 100000 || !taken.add(number)) number = 0;
                String category = categories.get(row.getOrDefault("category_id", ""));
                String name = row.getOrDefault("name", "");
                if (name == null || name.trim().isEmpty()) name = "Channel " + streamId;
                JSONObject channel = new JSONObject()
                    .put("id", sourceId + "-" + streamId)
                    .put("stream_id", streamId)
                    .put("name", name.trim())
                    .put("group", category != null && !category.trim().isEmpty() ? category.trim() : "Channels")
                    .put("number", number)
                    .put("logo", row.getOrDefault("stream_icon", "") == null ? "" : row.getOrDefault("stream_icon", ""))
                    .put("tvg_id", row.getOrDefault("epg_channel_id", "") == null ? "" : row.getOrDefault("epg_channel_id", ""));
                if ("1".equals(row.get("tv_archive"))) {
                    channel.put("catchup", "xc").put("catchup_days", row.getOrDefault("tv_archive_duration", "0"));
                }
                channels.add(channel);
            }
            reader.endArray();
            int next = 1;
            for (JSONObject channel : channels) {
                if (channel.optInt("number") == 0) {
                    while (taken.contains(next)) next++;
                    channel.put("number", next);
                    taken.add(next++);
                }
            }
            return channels;
        } catch (JSONException shouldNotHappen) { throw new IllegalStateException(shouldNotHappen); }
    }

    /** Never loads one attacker-controlled item as a whole document or recurses unbounded. */
    static Map<String, String> object(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue();
            return null;
        }
        Map<String, String> row = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken value = reader.peek();
            if (value == JsonToken.STRING || value == JsonToken.NUMBER) {
                row.put(name, reader.nextString());
            } else if (value == JsonToken.BOOLEAN) {
                row.put(name, reader.nextBoolean() ? "1" : "0");
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return row;
    }

    /** Fetch short EPG and convert provider timestamps to the app's JSON list. */
    static JSONArray shortEpg(okhttp3.OkHttpClient client, String server, String user,
                              String password, String streamId) throws IOException {
        return shortEpg(client, server, user, password, streamId, false);
    }

    /**
     * Fetch a channel's guide: the short EPG (up to 60 listings, "get_short_epg") by default,
     * or Xtream's "get_simple_data_table" when {@code table} is set.
     */
    static JSONArray shortEpg(okhttp3.OkHttpClient client, String server, String user,
                              String password, String streamId, boolean table) throws IOException {
        okhttp3.HttpUrl url = table
            ? api(server, user, password, "get_simple_data_table", "stream_id", streamId)
            : api(server, user, password, "get_short_epg", "stream_id", streamId, "limit", "60");
        try (Response response = client.newCall(new Request.Builder()
                .url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Guide request failed (" + response.code() + ")");
            }
            return normaliseEpg(response.body().charStream());
        }
    }

    static JSONArray normaliseEpg(java.io.Reader body) throws IOException {
        JsonElement root;
        try { root = JsonParser.parseReader(body); }
        catch (RuntimeException exotic) { throw new IOException("Unreadable guide data"); }
        java.util.List<JSONObject> listings = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        if (root.isJsonObject() && root.getAsJsonObject().has("epg_listings")
                && root.getAsJsonObject().get("epg_listings").isJsonArray()) {
            for (JsonElement item : root.getAsJsonObject().getAsJsonArray("epg_listings")) {
                if (!item.isJsonObject()) continue;
                JsonObject listing = item.getAsJsonObject();
                long start = stamp(listing, new String[] { "start_timestamp" }, "start");
                long stop = stamp(listing, new String[] { "stop_timestamp", "end_timestamp" }, "end");
                String title = base64(text(listing, "title"));
                if (start <= 0 || stop <= start || !seen.add(start + "\u0000" + stop + "\u0000" + title)) continue;
                try {
                    listings.add(new JSONObject()
                        .put("title", title)
                        .put("description", base64(text(listing, "description")))
                        .put("start_timestamp", start).put("stop_timestamp", stop));
                } catch (JSONException ignored) { }
            }
        }
        java.util.Collections.sort(listings, (a, b) ->
            Long.compare(a.optLong("start_timestamp"), b.optLong("start_timestamp")));
        return new JSONArray(listings);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() || !value.isJsonPrimitive()
            ? "" : value.getAsString();
    }

    private static long stamp(JsonObject object, String[] keys, String iso) {
        for (String key : keys) {
            try {
                long value = Long.parseLong(text(object, key).trim());
                if (value > 0) return value > 100_000_000_000L ? value / 1000L : value;
            } catch (NumberFormatException ignored) { }
        }
        String value = text(object, iso).trim();
        if (value.isEmpty()) return 0L;
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {
            java.util.Date parsed = format.parse(value.replace('T', ' ').replace("Z", ""));
            return parsed == null ? 0L : parsed.getTime() / 1000L;
        } catch (Exception ignored) { return 0L; }
    }

    static String base64(String value) {
        String clean = value.replaceAll("\\s", "");
        // Only well-formed base64 (length a multiple of 4, right charset, valid padding)
        // is decoded, so plain-text titles are left alone.
        boolean wellFormed = !clean.isEmpty()
            && clean.length() % 4 == 0
            && clean.matches("[A-Za-z0-9+/]+={0,2}");
        okio.ByteString decoded = wellFormed ? okio.ByteString.decodeBase64(clean) : null;
        if (decoded == null) return value;
        String text = decoded.string(java.nio.charset.StandardCharsets.UTF_8);
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // Replacement or control characters mean the value was not encoded text.
            if (character == '\uFFFD' || character < 0x20 && character != '\n'
                && character != '\r' && character != '\t') return value;
        }
        return text;
    }
}

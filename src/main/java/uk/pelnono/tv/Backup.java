package uk.pelnono.tv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes and reads a settings backup. A backup is an allow-list: this file names what may be
 * restored, and everything not named here is left out.
 */
final class Backup {

    static final String FORMAT = "forge-tv-backup";
    static final int VERSION = 1;
    /** The largest backup that is made. */
    static final int MAX_BYTES = 8 * 1024 * 1024;

    /** The type a stored setting must have. */
    private enum Kind { TEXT, FLAG, NUMBER, SET, ARRAY, OBJECT }

    /**
     * Keys held once for the whole TV, stored under exactly these names.
     */
    private static final Map<String, Kind> FIXED = new HashMap<>();
    /** Keys held once per profile, under that profile's suffix. */
    private static final Map<String, Kind> PER_PROFILE = new HashMap<>();
    /** Prefixes followed by a playlist's ID. */
    private static final Map<String, Kind> PER_PLAYLIST = new HashMap<>();
    /** Prefixes followed by a playlist's ID and then a profile's suffix. */
    private static final Map<String, Kind> PER_PLAYLIST_PROFILE = new HashMap<>();
    /** Viewing history keys, held per profile. */
    private static final Map<String, Kind> VIEWING = new HashMap<>();
    /** Number settings and the range each may take. */
    private static final Map<String, int[]> RANGES = new HashMap<>();
    /**
     * The values a playlist's type, live_format and live_format_from may take.
     */
    private static final Set<String> TYPES;
    private static final Set<String> LIVE_FORMATS;
    private static final Set<String> LIVE_FORMAT_SOURCES;

    static {
        fixed(Kind.TEXT,
                "active", "default_live", "default_vod", "audio_language", "subtitle_language",
                "rating_country", "live_category", "pin_hash", "pin_salt", "profile", "profile_main");
        fixed(Kind.ARRAY,
                "playlists", "profiles", "reminders", "tidy_words");
        fixed(Kind.OBJECT,
                "picture_channels", "title_tracks", "remote_buttons");
        fixed(Kind.FLAG,
                "ask_profile", "audio_description", "autoplay", "forced_subtitles",
                "frame_rate", "guide_grid", "my_groups_moved", "picture_per_channel",
                "channel_numbers", "nav_icons", "reminder_switch", "sports", "sports_card",
                "sports_compact", "sports_hide_events", "sports_spoilers", "start_home",
                "subtitles_off", "subtitles_sdh", "tidy_names", "xtream_hls",
                "launch_on_boot",
                "update_check");
        RANGES.put("start_buffer", new int[]{0, 2});
        RANGES.put("reminder_lead", new int[]{0, 3});
        RANGES.put("audio_passthrough", new int[]{0, 2});
        RANGES.put("audio_sync_ms", new int[]{-2000, 2000});
        RANGES.put("sports_delay", new int[]{-1, 300});
        // Each range runs over a list's indexes. A list of three names gives 0 to 2.
        RANGES.put("guide_channel_display", new int[]{0, ChannelDisplay.NAMES.length - 1});
        RANGES.put("theme", new int[]{0, Theme.NAMES.length - 1});
        for (int i = 0; i < Theme.KEYS.length; i++) {
            RANGES.put(Theme.KEYS[i], new int[]{0, Theme.SWATCH_NAMES[i].length - 1});
        }
        RANGES.put("menu_opacity", new int[]{0, MenuOpacity.NAMES.length - 1});
        RANGES.put("picture_size", new int[]{0, PictureSize.NAMES.length - 1});
        for (int i = 0; i < SubtitleStyle.KEYS.length; i++) {
            RANGES.put(SubtitleStyle.KEYS[i], new int[]{0, SubtitleStyle.names(i).length - 1});
        }
        // This runs after every RANGES entry is in place, so each ranged key becomes a NUMBER in
        // FIXED. A range added below this line would get no FIXED entry.
        for (String number : RANGES.keySet()) FIXED.put(number, Kind.NUMBER);

        PER_PROFILE.put("favourites", Kind.SET);
        PER_PROFILE.put("favourite_order", Kind.ARRAY);
        PER_PROFILE.put("last_channel", Kind.TEXT);
        PER_PROFILE.put("theme", Kind.NUMBER);
        for (String colour : Theme.KEYS) PER_PROFILE.put(colour, Kind.NUMBER);
        PER_PROFILE.put("sports_favourites", Kind.OBJECT);
        PER_PROFILE.put("vod_lists", Kind.OBJECT);
        PER_PROFILE.put("my_groups", Kind.ARRAY);

        PER_PLAYLIST.put("custom_", Kind.OBJECT);
        PER_PLAYLIST.put("vod_rows_", Kind.OBJECT);
        PER_PLAYLIST.put("vod_hidden_", Kind.ARRAY);

        PER_PLAYLIST_PROFILE.put("home_channels_", Kind.ARRAY);
        PER_PLAYLIST_PROFILE.put("home_guide_", Kind.OBJECT);
        PER_PLAYLIST_PROFILE.put("last_channel_", Kind.OBJECT);

        VIEWING.put("recent_channels", Kind.TEXT);

        TYPES = new HashSet<>(Arrays.asList("m3u", "xtream", "stalker", "file"));
        LIVE_FORMATS = new HashSet<>(Arrays.asList("hls", "ts"));
        LIVE_FORMAT_SOURCES = new HashSet<>(Arrays.asList("choice", "link", "default"));
    }

    private Backup() {}

    /**
     * True when this setting must not travel. The TV's own name, companion and sync pairing, and
     * Trakt's tokens are named here so the export leaves them out and the import skips them.
     */
    static boolean excluded(String key) {
        // The same test is used when writing, in values(), and when reading, in typed().
        return key.equals("tv_name")
                || key.startsWith("sync_") || key.startsWith("companion_")
                || key.startsWith("guide_key_") || key.startsWith("guide_note_")
                || key.startsWith("trakt_token") || key.startsWith("trakt_queue")
               || key.startsWith("trakt_retry")
                || key.equals("update_skipped");
    }

    /**
     * True for the name of a progress file this backup knows how to carry: the main one, or one for
     * a profile.
     */
    static boolean progressFile(String name) {
        // The whole name must match: "progress.json", or "progress@" with letters, digits, '_' or
        // '-' before ".json".
        return name.matches("progress(@[A-Za-z0-9_-]+)?\\.json");
    }

    /** Every progress file in the folder, read whole. An unreadable one stops the backup. */
    static Map<String, String> progressFiles(File folder) throws NotMade {
        Map<String, String> found = new LinkedHashMap<>();
        File[] files = folder.listFiles((dir, name) -> progressFile(name));
        // listFiles gives null when the folder can't be listed or isn't a directory. That is
        // treated as having no progress files.
        if (files == null) return found;
        // Sorted so the files are always read in the same order.
        Arrays.sort(files);
        for (File file : files) {
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) text.write(buffer, 0, n);
                found.put(file.getName(), new String(text.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException broken) {
                throw new NotMade("The TV couldn't read the saved Continue watching, so the"
                        + " backup wasn't made. Try again; if it keeps happening, restart the TV.");
            }
        }
        return found;
    }

    /** Refuses to make a backup larger than {@link #MAX_BYTES}. */
    static void checkSize(String text) throws NotMade {
        // The limit is measured in UTF-8 bytes, the size the text takes when written. A long keeps
        // the count exact.
        long bytes = text.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_BYTES) {
            // MAX_BYTES divided as whole numbers gives 8.
            throw new NotMade(String.format(Locale.ROOT,
                    "This backup would be %.1f MB, more than the %d MB a TV can"
                            + " restore, so it wasn't made. Remove playlists or profiles you no"
                            + " longer use, then try again.",
                    bytes / 1048576.0, MAX_BYTES / 1048576));
        }
    }

    /** Bundles the gathered settings, viewing history and progress files into one backup. */
    static String create(Map<String, ?> settings, Map<String, ?> viewing,
                         Map<String, String> progressFiles, String appVersion, long createdAt)
            throws JSONException {
        JSONObject out = new JSONObject()
                .put("format", FORMAT)
                .put("version", VERSION)
                .put("app", appVersion)
                .put("created", createdAt);

        out.put("settings", values(settings)).put("viewing", values(viewing));

        JSONObject files = new JSONObject();
        for (Map.Entry<String, String> file : progressFiles.entrySet())
            if (progressFile(file.getKey())) files.put(file.getKey(), file.getValue());
        out.put("files", files);

        // Indented by one space per level.
        return out.toString(1);
    }

    /** Each value keeps its type, so nothing is written as ambiguous text. */
    static JSONObject values(Map<String, ?> source) throws JSONException {
        JSONObject out = new JSONObject();
        // Sorted rather than in the store's own order, so the same settings give the same output.
        for (String key : new TreeSet<>(source.keySet())) {
            if (excluded(key)) continue;
            Object value = source.get(key);
            // A value of any other type, null included, is left out without notice.
            if (value instanceof String) out.put(key, new JSONObject().put("s", value));
            else if (value instanceof Boolean) out.put(key, new JSONObject().put("b", value));
            else if (value instanceof Integer) out.put(key, new JSONObject().put("i", value));
            else if (value instanceof Long) out.put(key, new JSONObject().put("l", value));
            else if (value instanceof Float) out.put(key, new JSONObject().put("f", (double) (Float) value));
            else if (value instanceof Set) {
                JSONArray members = new JSONArray();
                // Set members are written as text whatever their type.
                for (Object member : (Set<?>) value) members.put(String.valueOf(member));
                out.put(key, new JSONObject().put("set", members));
            }
        }
        return out;
    }

    private static void fixed(Kind kind, String... keys) {
        for (String key : keys) FIXED.put(key, kind);
    }

    private static IllegalArgumentException damaged(String why) {
        return new IllegalArgumentException("This backup is damaged: " + why + ". Nothing was changed.");
    }

    private static IllegalArgumentException notBackup() {
        return new IllegalArgumentException("This file isn't a Forge TV backup.");
    }

    /**
     * Reads a backup and returns only what the allow-list permits. An unknown setting is left out
     * rather than refused; an unknown version is refused outright.
     */
    static Contents read(String raw) throws IllegalArgumentException {
        JSONObject in;
        // The input is trimmed first. Any failure to parse, whatever its cause, is reported as
        // "not a backup".
        try { in = new JSONObject(raw.trim()); }
        catch (Exception e) { throw notBackup(); }

        // A missing format reads as null and is refused the same as a wrong one.
        if (!FORMAT.equals(in.opt("format"))) throw notBackup();
        Object version = in.opt("version");
        if (!whole(version)) {
            throw new IllegalArgumentException("This backup's version can't be restored by this app.");
        }
        // A newer version gets its own message; any other mismatch, older included, is refused
        // below.
        if (((Number) version).longValue() > VERSION) {
            throw new IllegalArgumentException(
                    "This backup was made by a newer version of Forge TV. Update the app and try again.");
        }
        if (((Number) version).longValue() != VERSION) {
            throw new IllegalArgumentException("This backup's version can't be restored by this app.");
        }
        Contents result = new Contents();
        Object created = in.opt("created"), app = in.opt("app");
        // The date is only reported, but it must still be a number.
        if (created != null && !whole(created)) throw damaged("its date isn't a number");
        // A missing date is taken as 0.
        result.createdAt = created == null ? 0 : ((Number) created).longValue();
        if (app != null && !(app instanceof String)) throw damaged("its app version isn't text");
        result.created = app == null ? "" : (String) app;
        // Only a missing settings section counts as empty. A settings value that isn't an object
        // is refused by section(), and an empty object is accepted.
        if (in.opt("settings") == null) throw new IllegalArgumentException("This backup is empty.");

        Map<String, Object> settings = typed(section(in, "settings"));
        Map<String, Object> viewing = typed(section(in, "viewing"));

        Set<String> playlistIds = playlists(settings.get("playlists"), result);
        profiles(settings.get("profiles"), result);

        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Each entry is checked twice: what its type must be, and whether it belongs to a
            // playlist or profile this backup carries.
            Kind kind = FIXED.get(key);
            boolean applies = true;
            if (kind == null) {
                // None of these loops stops at a match, and the three run one after another. When
                // a key matches more than one entry, the last match sets both kind and applies.
                for (Map.Entry<String, Kind> shared : PER_PROFILE.entrySet()) {
                    boolean matched = key.equals(shared.getKey())
                            || key.startsWith(shared.getKey() + "@");
                    if (matched) {
                        kind = shared.getValue();
                        // The suffix compared is the rest of the key after the stem. For
                        // "favourites@kids" that is "@kids", and for a bare "favourites" it is "".
                        // The empty suffix is always in the set, so the main profile's copy always
                        // applies.
                        applies = result.suffixes.contains(key.substring(shared.getKey().length()));
                    }
                }
                for (Map.Entry<String, Kind> tied : PER_PLAYLIST.entrySet()) {
                    if (key.startsWith(tied.getKey())) {
                        kind = tied.getValue();
                        applies = playlistOf(key, playlistIds, result.suffixes) != null;
                    }
                }
                for (Map.Entry<String, Kind> tied : PER_PLAYLIST_PROFILE.entrySet()) {
                    if (key.startsWith(tied.getKey())) {
                        kind = tied.getValue();
                        applies = playlistOf(key, playlistIds, result.suffixes) != null;
                    }
                }
            }
            if (kind == null) { result.ignored++; continue; }
            // The type is checked before applies is looked at. A wrongly typed value for a
            // playlist or profile this backup doesn't carry still refuses the whole backup.
            check(key, kind, value);
            if (!applies) { result.ignored++; continue; }
            // A number must be inside the range its setting allows.
            String base = key.indexOf('@') < 0 ? key : key.substring(0, key.indexOf('@'));
            int[] range = RANGES.get(base);
            if (range != null) {
                // This cast holds because check() has already required an Integer for NUMBER.
                int n = (Integer) value;
                if (n < range[0] || n > range[1]) {
                    throw damaged("the setting " + key + " is out of range");
                }
            }
            result.settings.put(key, value);
        }

        for (Map.Entry<String, Object> entry : viewing.entrySet()) {
            String key = entry.getKey();
            String stem = null;
            for (String candidate : VIEWING.keySet()) {
                if (key.equals(candidate) || key.startsWith(candidate + "@")) stem = candidate;
            }
            if (stem == null) { result.ignored++; continue; }
            check(key, VIEWING.get(stem), entry.getValue());
            // Kept only for a profile this backup carries.
            if (!result.suffixes.contains(key.substring(stem.length()))) { result.ignored++; continue; }
            result.viewing.put(key, entry.getValue());
        }

        JSONObject files = section(in, "files");
        if (files != null) {
            Iterator<String> names = files.keys();
            while (names.hasNext()) {
                String name = names.next();
                Object value = files.opt(name);
                // As with settings, only a known name is kept.
                if (!progressFile(name)) { result.ignored++; continue; }
                // Files are checked before their profile is looked at. A damaged file for a
                // profile this backup doesn't carry still refuses the backup.
                if (!(value instanceof String)) throw damaged("the watch progress " + name + " isn't text");
                String contents = (String) value;
                progress(name, contents);
                String suffix = name.equals("progress.json")
                        ? "" : name.substring("progress".length(),
                                name.length() - ".json".length());
                if (!result.suffixes.contains(suffix)) { result.ignored++; continue; }
                result.files.put(name, contents);
            }
        }
        return result;
    }

    private static JSONObject section(JSONObject root, String key) {
        Object value = root.opt(key);
        if (value == null) return null;
        if (!(value instanceof JSONObject)) throw damaged("its " + key + " aren't stored properly");
        return (JSONObject) value;
    }

    /** A whole number that fits in a long. */
    private static boolean whole(Object value) {
        // org.json gives a whole number as Integer, Long or BigInteger. A BigInteger under 64 bits
        // fits a long. A number written with a fraction, even 1.0, is refused.
        return value instanceof Integer || value instanceof Long
               || (value instanceof BigInteger
                   && ((BigInteger) value).bitLength() < 64);
    }

    /** Unwraps the type wrapper values() puts around each value; anything else is damage. */
    private static Map<String, Object> typed(JSONObject section) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (section == null) return out;
        Iterator<String> keys = section.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object wrapped = section.opt(key);
            // Excluded keys are dropped before the wrapper is checked. A badly stored excluded key
            // never refuses a backup.
            if (excluded(key)) continue;
            // Each value must be an object holding exactly one type tag, as values() writes it.
            if (!(wrapped instanceof JSONObject) || ((JSONObject) wrapped).length() != 1) {
                throw damaged("the setting " + key + " isn't stored properly");
            }
            JSONObject value = (JSONObject) wrapped;
            String type = value.keys().next();
            Object raw = value.opt(type);
            boolean valid;
            switch (type) {
                case "s":
                    valid = raw instanceof String;
                    if (valid) out.put(key, raw);
                    break;
                case "b":
                    valid = raw instanceof Boolean;
                    if (valid) out.put(key, raw);
                    break;
                case "i": {
                    // Must be whole and fit in an int.
                    valid = whole(raw) && ((Number) raw).longValue() == ((Number) raw).intValue();
                    if (valid) out.put(key, ((Number) raw).intValue());
                    break;
                }
                case "l":
                    valid = whole(raw);
                    if (valid) out.put(key, ((Number) raw).longValue());
                    break;
                case "f":
                    // NaN and infinity are refused.
                    valid = raw instanceof Number
                            && !Float.isNaN(((Number) raw).floatValue()) && !Float.isInfinite(((Number) raw).floatValue());
                    if (valid) out.put(key, ((Number) raw).floatValue());
                    break;
                case "set": {
                    valid = raw instanceof JSONArray;
                    Set<String> members = new HashSet<>();
                    // The loop ends at the first member that isn't text, and the entry is then
                    // refused below.
                    for (int i = 0; valid && i < ((JSONArray) raw).length(); i++) {
                        Object member = ((JSONArray) raw).opt(i);
                        valid = member instanceof String;
                        if (valid) members.add((String) member);
                    }
                    if (valid) out.put(key, members);
                    break;
                }
                default:
                    throw damaged("the setting " + key + " isn't stored properly");
            }
            if (!valid) throw damaged("the setting " + key + " has the wrong type");
        }
        return out;
    }

    /**
     * The ID of the playlist a per-playlist setting is held against, or null when it names none of
     * the given playlists.
     */
    private static String playlistOf(String key, Set<String> playlistIds, Set<String> suffixes) {
        for (String scope : PER_PLAYLIST.keySet()) {
            if (key.startsWith(scope)) {
                // Everything after the prefix must be exactly a playlist ID, with no profile
                // suffix.
                String id = key.substring(scope.length());
                return playlistIds.contains(id) ? id : null;
            }
        }
        // Only the first matching prefix is tried; the break below ends the search even without a
        // match. The rest of the key must be a known playlist ID followed by one of the suffixes.
        // The empty suffix lets "home_guide_abc" name playlist "abc" for the main profile.
        for (String scope : PER_PLAYLIST_PROFILE.keySet()) {
            if (!key.startsWith(scope)) continue;
            String rest = key.substring(scope.length());
            for (String suffix : suffixes) {
                if (rest.endsWith(suffix)
                        && playlistIds.contains(rest.substring(0, rest.length() - suffix.length()))) {
                    return rest.substring(0, rest.length() - suffix.length());
                }
            }
            break;
        }
        return null;
    }

    /** Something else's value wearing one of our names is damage, not a setting to ignore. */
    private static void check(String key, Kind kind, Object value) {
        boolean ok;
        switch (kind) {
            case TEXT: ok = value instanceof String; break;
            case FLAG: ok = value instanceof Boolean; break;
            case NUMBER: ok = value instanceof Integer; break;
            case SET: ok = value instanceof Set; break;
            case ARRAY:
                // An empty string is accepted as well as text that parses as a JSON array.
                ok = value instanceof String && (((String) value).isEmpty() || parses((String) value, true));
                break;
            case OBJECT:
                ok = value instanceof String && (((String) value).isEmpty() || parses((String) value, false));
                break;
            default: ok = value instanceof String;
        }
        if (!ok) throw damaged("the setting " + key + " has the wrong type");
    }

    /** True when the text parses as a JSON array, or as a JSON object. */
    private static boolean parses(String raw, boolean asArray) {
        try {
            if (asArray) new JSONArray(raw); else new JSONObject(raw);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** Checks each playlist entry, keeps the accepted ones and returns their IDs. */
    private static Set<String> playlists(Object value, Contents out) {
        Set<String> ids = new HashSet<>();
        if (value == null || "".equals(value)) return ids;
        JSONArray entries;
        try {
            entries = new JSONArray((String) value);
        } catch (JSONException | ClassCastException e) {
            throw damaged("its playlists aren't a list");
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject playlist = entries.optJSONObject(i);
            if (playlist == null) throw damaged("a playlist isn't stored properly");
            String id = text(playlist, "id"), type = text(playlist, "type");
            if (id == null || id.isEmpty() || id.length() > 128) throw damaged("a playlist has no ID");
            // Two IDs that read the same once cleaned to safe characters also count as the same.
            if (!ids.add(id) || !ids.add("\0" + id.replaceAll("[^A-Za-z0-9_-]", "_"))) {
                throw damaged("two playlists have the same ID");
            }
            if (type == null || !TYPES.contains(type)) throw damaged("a playlist has an unknown type");
            if (playlist.has("name") && text(playlist, "name") == null) {
                throw damaged("a playlist's name isn't text");
            }
            String[] must = type.equals("xtream") ? new String[]{"server", "username", "password"}
                    : type.equals("stalker") ? new String[]{"portal", "mac"}
                    : type.equals("m3u") ? new String[]{"url"} : new String[]{"path"};
            for (String which : must) {
                String field = text(playlist, which);
                // && binds tighter than ||. Every listed field must be present as text, but only
                // the first may not be empty. An xtream playlist with an empty password passes;
                // one with an empty server does not.
                if (field == null || field.isEmpty() && which.equals(must[0])) {
                    throw damaged("a playlist is missing its " + which);
                }
            }
            // A value that isn't text reads as null here, and the set never contains null. A
            // non-text live_format is refused too.
            if (playlist.has("live_format") && !LIVE_FORMATS.contains(text(playlist, "live_format"))) {
                throw damaged("a playlist's live stream type isn't one this app uses");
            }
            if (playlist.has("live_format_from")
                    && !LIVE_FORMAT_SOURCES.contains(text(playlist, "live_format_from"))) {
                throw damaged("a playlist's live stream type isn't one this app uses");
            }
            out.playlists.add(playlist);
        }
        // The cleaned, NUL-prefixed forms are dropped here, so only the real IDs of accepted
        // playlists are returned.
        ids.clear();
        for (JSONObject playlist : out.playlists) ids.add(playlist.optString("id"));
        return ids;
    }

    /** Checks each profile entry and records its suffix. */
    private static void profiles(Object value, Contents out) {
        if (value == null || "".equals(value)) return;
        JSONArray entries;
        try {
            entries = new JSONArray((String) value);
        } catch (JSONException | ClassCastException e) {
            throw damaged("its profiles aren't a list");
        }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject profile = entries.optJSONObject(i);
            if (profile == null) throw damaged("a profile isn't stored properly");
            String id = text(profile, "id");
            if (id == null || id.isEmpty() || id.length() > 64) {
                throw damaged("a profile has no ID");
            }
            // Two IDs naming one suffix would import one profile's settings under another's name.
            if (!ids.add(id) || !out.suffixes.add(PlaylistStore.suffix(id))) {
                throw damaged("two profiles have the same ID");
            }
            if (text(profile, "name") == null) throw damaged("a profile has no name");
            // At most eight suffixes are taken, the main profile's included.
            if (out.suffixes.size() >= 8) return;
        }
    }

    private static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Checks that a progress file is an object of records whose known fields have the right types
     * and no negative numbers.
     */
    static void progress(String name, String text) {
        JSONObject files;
        try {
            files = new JSONObject(text);
        } catch (JSONException e) {
            throw damaged("the watch progress " + name + " can't be read");
        }
        Iterator<String> ids = files.keys();
        while (ids.hasNext()) {
            Object record = files.opt(ids.next());
            if (!(record instanceof JSONObject)) {
                throw damaged("the watch progress " + name + " isn't stored properly");
            }
            JSONObject item = (JSONObject) record;
            for (String field : new String[]{"position", "duration", "updated"}) {
                Object value = item.opt(field);
                if (value == null) continue;
                // An explicit JSON null arrives as JSONObject.NULL, not null, so it is refused.
                // Only a field that is absent is skipped.
                if (!(value instanceof Number) || Double.isNaN(((Number) value).doubleValue())
                        || ((Number) value).doubleValue() < 0) {
                    throw damaged("the watch progress " + name + " isn't stored properly");
                }
            }
            if (item.has("completed") && !(item.opt("completed") instanceof Boolean)) {
                throw damaged("the watch progress " + name + " isn't stored properly");
            }
            if (item.has("playlist") && !(item.opt("playlist") instanceof String)) {
                throw damaged("the watch progress " + name + " isn't stored properly");
            }
            if (item.has("item") && !(item.opt("item") instanceof JSONObject)) {
                throw damaged("the watch progress " + name + " isn't stored properly");
            }
        }
    }

    /** What read() accepted. */
    static final class Contents {
        final Map<String, Object> settings = new LinkedHashMap<>();
        final Map<String, Object> viewing = new LinkedHashMap<>();
        /** File name to its contents, exactly as the backup holds it. */
        final Map<String, String> files = new LinkedHashMap<>();
        /** The app version this backup was made with. */
        String created = "";
        long createdAt;
        /** Entries left out because they are unknown or belong to nothing in this backup. */
        int ignored;
        /** Names of the playlists left out by without(). */
        final List<String> omitted = new ArrayList<>();
        /** The accepted playlists. */
        private final List<JSONObject> playlists = new ArrayList<>();
        /** The profile suffixes this backup carries, the main profile's empty one included. */
        private final Set<String> suffixes = new HashSet<>(Collections.singleton(""));

        /**
         * The list is a new one, but the JSONObjects in it are shared with this Contents.
         */
        List<JSONObject> playlists() { return new ArrayList<>(playlists); }

        int profiles() { return Math.min(suffixes.size(), 8); }

        /** A copy without the named playlists and the settings held against them. */
        Contents without(Collection<String> skipped) {
            Contents out = new Contents();
            out.created = created;
            out.createdAt = createdAt;
            out.ignored = ignored;
            out.omitted.addAll(omitted);
            out.suffixes.addAll(suffixes);
            Set<String> gone = new HashSet<>(skipped);
            Set<String> all = new HashSet<>(), kept = new HashSet<>();
            for (JSONObject playlist : playlists) {
                String id = playlist.optString("id");
                all.add(id);
                // A playlist with no name is listed as "Playlist file".
                if (gone.contains(id)) out.omitted.add(playlist.optString("name", "Playlist file"));
                else { out.playlists.add(playlist); kept.add(id); }
            }
            for (Map.Entry<String, Object> setting : settings.entrySet()) {
                // Settings are matched against every playlist the backup had, not only the kept
                // ones. A setting tied to no playlist returns null and is kept. One tied to a
                // skipped playlist is dropped.
                String playlist = playlistOf(setting.getKey(), all, suffixes);
                if (playlist == null || kept.contains(playlist)) out.settings.put(setting.getKey(), setting.getValue());
            }
            // The playlist list is rewritten only when some were left out.
            if (out.playlists.size() < playlists.size()) {
                // This overwrites the "playlists" setting copied by the loop above, so the list
                // names only the kept playlists.
                out.settings.put("playlists", new JSONArray(out.playlists).toString());
            }
            out.viewing.putAll(viewing);
            out.files.putAll(files);
            return out;
        }
    }

    /** Thrown when a backup can't be made. */
    static final class NotMade extends IOException {
        /**
         * An IOException, so callers handle it with their other I/O failures.
         */
        NotMade(String message) { super(message); }
    }
}

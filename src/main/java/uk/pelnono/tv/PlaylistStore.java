package uk.pelnono.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The standalone player's saved playlists, profiles and per-playlist settings. */
final class PlaylistStore {

    static final String XTREAM = "xtream", M3U = "m3u", STALKER = "stalker";

    /** Most profiles this TV can hold, the main one included. */
    static final int MAX_PROFILES = 8;
    private static final String MY_GROUPS = "my_groups";

    /**
     * Static, so it is shared by every store in the process. That keeps one write's clean-up from
     * deleting a temporary file another write is still filling.
     */
    private static final Object SAVING = new Object();
    /** Drops every write. Handed out instead of a real editor while the store is sealed. */
    private static final SharedPreferences.Editor IGNORED = new SharedPreferences.Editor() {
        @Override public SharedPreferences.Editor putString(String key, String value) { return this; }
        @Override public SharedPreferences.Editor putStringSet(String key, Set<String> values) { return this; }
        @Override public SharedPreferences.Editor putInt(String key, int value) { return this; }
        @Override public SharedPreferences.Editor putLong(String key, long value) { return this; }
        @Override public SharedPreferences.Editor putFloat(String key, float value) { return this; }
        @Override public SharedPreferences.Editor putBoolean(String key, boolean value) { return this; }
        @Override public SharedPreferences.Editor remove(String key) { return this; }
        @Override public SharedPreferences.Editor clear() { return this; }
        // Reports failure, since nothing was written.
        @Override public boolean commit() { return false; }
        @Override public void apply() { }
    };

    /** Reads straight through to the store; writes go through {@link #edit()}, so they are dropped
     *  while sealed. */
    private final SharedPreferences guarded = new SharedPreferences() {
        @Override public java.util.Map<String, ?> getAll() {
            return preferences.getAll();
        }

        @Override public String getString(String key, String defValue) {
            return preferences.getString(key, defValue);
        }

        @Override public java.util.Set<String> getStringSet(String key, java.util.Set<String> defValues) {
            return preferences.getStringSet(key, defValues);
        }

        @Override public int getInt(String key, int defValue) {
            return preferences.getInt(key, defValue);
        }

        @Override public long getLong(String key, long defValue) {
            return preferences.getLong(key, defValue);
        }

        @Override public float getFloat(String key, float defValue) {
            return preferences.getFloat(key, defValue);
        }

        @Override public boolean getBoolean(String key, boolean defValue) {
            return preferences.getBoolean(key, defValue);
        }

        @Override public boolean contains(String key) {
            return preferences.contains(key);
        }

        @Override public Editor edit() {
            return PlaylistStore.this.edit();
        }

        @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }

        @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
    };

    private final Context context;
    private final SharedPreferences preferences;
    /** While set, every write is dropped and no channel file is touched. */

    private volatile boolean sealed;
    /** The profile on screen. Empty for the main profile. */
    private String profile = "";

    /**
     * The MAC address for a Stalker login that does not carry its own. Generated once and then
     * kept.
     */
    String defaultMac() {
        // A stored value that normaliseMac does not accept gives null, and a new address is made.
        String mac = Stalker.normaliseMac(preferences.getString("stalker_mac", ""));
        if (mac == null) {
            mac = Stalker.generateMac(new SecureRandom());
            // Written even while sealed: this is the TV's own detail.
            preferences.edit().putString("stalker_mac", mac).apply();
        }
        return mac;
    }

    /** Every write goes through here, so sealing drops them all. */
    private final SharedPreferences.Editor edit() {
        // The single gate for writes. Every setter here takes its editor from this method.
        return sealed ? IGNORED : preferences.edit();
    }

    PlaylistStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = context.getSharedPreferences("standalone", Context.MODE_PRIVATE);
        profile = preferences.getString("profile", "");
        // A saved profile id that has since been removed falls back to the main profile.
        if (profile(profile) == null) profile = "";
        moveMyGroups();
        giveLiveFormats();
    }

    /** The series and movies hidden on one playlist. */
    Set<String> vodHidden(String playlistId) {
        Set<String> out = new HashSet<>();
        try {
            JSONArray a = new JSONArray(preferences.getString("vod_hidden_" + playlistId, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
        } catch (JSONException ignored) { }
        return out;
    }

    JSONObject vodRows(String playlistId) {
        try {
            return new JSONObject(preferences.getString("vod_rows_" + playlistId, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    void setVodRows(String playlistId, JSONObject rows) {
        SharedPreferences.Editor edit = edit();
        // Null or empty removes the key. vodRows() then reads "{}".
        if (rows == null || rows.length() == 0) {
            edit.remove("vod_rows_" + playlistId);
        } else {
            edit.putString("vod_rows_" + playlistId, rows.toString());
        }
        edit.apply();
    }

    void setVodHidden(String playlistId, Set<String> hidden) {
        SharedPreferences.Editor edit = edit();
        if (hidden.isEmpty()) {
            edit.remove("vod_hidden_" + playlistId);
        } else {
            // Sorted, so the same set always gives the same stored text.
            edit.putString("vod_hidden_" + playlistId, new JSONArray(new java.util.TreeSet<>(hidden)).toString());
        }
        edit.apply();
    }

    // ---- Profiles -------------------------------------------------------------------------
    //
    // The main profile keeps the plain keys; another profile's keys end in "@id", so each profile's
    // settings are kept apart as long as they are read and written through key().

    /** Every profile this TV currently holds, the main one first. */
    List<JSONObject> profiles() {
        List<JSONObject> out = new ArrayList<>();
        try {
            out.add(new JSONObject().put("id", "")
                    .put("name", preferences.getString("profile_main", "Main")));
        } catch (JSONException impossible) { }
        try {
            JSONArray a = new JSONArray(preferences.getString("profiles", "[]"));
            // The cap counts the main entry, so at most seven stored profiles are read.
            for (int i = 0; i < a.length() && out.size() < MAX_PROFILES; i++) {
                JSONObject p = a.optJSONObject(i);
                // Entries with no id are skipped. An empty id would stand for the main profile.
                if (p == null || p.optString("id").isEmpty()) continue;
                out.add(p);
            }
        } catch (JSONException ignored) { }
        return out;
    }

    /** The profile with this id, if it is still one of them. */
    JSONObject profile(String id) {
        for (JSONObject p : profiles()) if (p.optString("id").equals(id)) return p;
        return null;
    }

    String profileId() {
        return profile;
    }

    /** The name to show for whoever is on screen. */
    String profileName() {
        JSONObject p = profile(profile);
        return p == null ? "Main" : p.optString("name", "Main");
    }

    /** What keeps one profile's keys apart from another's — empty for the main one. */
    static String suffix(String profileId) {
        if (profileId == null || profileId.isEmpty()) return "";
        // Characters outside letters, digits, '_' and '-' become '_'. "u1" gives "@u1" and "a.b"
        // gives "@a_b".
        return "@" + profileId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** A key belonging to the profile on screen. */
    private String key(String name) {
        return name + suffix(profile);
    }

    void setProfile(String id) {
        // An unknown id switches to the main profile.
        profile = profile(id) == null ? "" : id;
        edit().putString("profile", profile).apply();
    }

    /** Adds a profile and returns its id, or '' when the name is empty or there are already eight. */
    String addProfile(String name) {
        String n = name == null ? "" : name.trim();
        // The count includes the main profile, so eight in all means seven added.
        if (n.isEmpty() || profiles().size() >= MAX_PROFILES) return "";
        // Names longer than 20 characters are cut to 20.
        if (n.length() > 20) n = n.substring(0, 20);
        // 1296 is 36², so the random part is one or two base-36 digits, "0" to "zz", with no
        // padding.
        String id = "u" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(new Random().nextInt(1296), 36);
        List<JSONObject> list = profiles();
        list.remove(0); // the main one keeps its name in its own preference
        try {
            list.add(new JSONObject().put("id", id).put("name", n));
        } catch (JSONException e) {
            return "";
        }
        edit().putString("profiles", new JSONArray(list).toString()).apply();
        return id;
    }

    void renameProfile(String id, String name) {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) return;
        if (n.length() > 20) n = n.substring(0, 20);
        if (id.isEmpty()) {
            edit().putString("profile_main", n).apply();
            return;
        }
        List<JSONObject> list = profiles();
        list.remove(0);
        try {
            // Every entry with this id is renamed in place, then the whole list is written back.
            for (JSONObject p : list) if (p.optString("id").equals(id)) p.put("name", n);
        } catch (JSONException ignored) { }
        edit().putString("profiles", new JSONArray(list).toString()).apply();
    }

    /** Removes one and everything kept for them. The main profile cannot be removed. */
    boolean removeProfile(String id) {
        // The main profile, with an empty id, and unknown ids are refused.
        if (id.isEmpty() || profile(id) == null) return false;
        List<JSONObject> list = profiles();
        list.remove(0);
        list.removeIf(p -> hasId(id, p));
        String tag = suffix(id);
        SharedPreferences.Editor editor = edit()
                .putString("profiles", new JSONArray(list).toString())
                .remove("favourite_order" + tag).remove("favourites" + tag)
                .remove("last_channel" + tag).remove("sports_favourites" + tag)
                .remove("vod_lists" + tag).remove("my_groups" + tag)
                .remove("theme" + tag).remove("theme_accent" + tag)
                .remove("theme_background" + tag).remove("theme_text" + tag);
        // Removing the profile on screen puts the main profile on screen.
        if (profile.equals(id)) {
            profile = "";
            editor.putString("profile", "");
        }
        // Every home screen this profile kept, for each playlist.
        for (String key : preferences.getAll().keySet()) {
            for (String base : HOME_KEYS) {
                // A key such as "home_guide_p1@u1" belongs to profile u1 on playlist p1.
                if (key.startsWith(base) && key.endsWith(tag)) editor.remove(key);
            }
        }
        editor.apply();
        // The "forge" preferences are written directly rather than through edit(), so they are
        // left alone while sealed.
        if (!sealed) {
            // The profile's recent channels, kept in the "forge" preferences.
            context.getSharedPreferences("forge", Context.MODE_PRIVATE)
                    .edit().remove("recent_channels" + tag).apply();
        }
        return true;
    }

    private static boolean hasId(String id, JSONObject p) {
        return p.optString("id").equals(id);
    }

    // ---- Sealing ----------------------------------------------------------------------------

    private static final String[] HOME_KEYS = {"home_channels_", "home_guide_", "last_channel_"};

    /** The store's preferences, with writes dropped while sealed. */
    SharedPreferences preferences() {
        return guarded;
    }

    /** While sealed, every write is dropped. */
    void seal(boolean sealed) {
        this.sealed = sealed;
    }

    // ---- Playlists --------------------------------------------------------------------------

    /** Every saved playlist, in the order they are shown. */
    List<JSONObject> playlists() {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(preferences.getString("playlists", "[]"));
            for (int i = 0; i < a.length(); i++) {
                if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
            }
        } catch (JSONException ignored) { }
        return out;
    }

    JSONObject playlist(String id) {
        for (JSONObject p : playlists()) if (p.optString("id").equals(id)) return p;
        return null;
    }

    /**
     * Tickets are checked against the playlist as currently saved, looked up by id through
     * playlist().
     */
    final Refreshes refreshes = new Refreshes(this::playlist);

    /** Adds a new one; replaces if the id already exists. */
    void save(JSONObject playlist) {
        // Same monitor as the synchronized methods of Refreshes, so a playlist edit or removal
        // cannot land between a ticket's address check and its channel write.
        synchronized (refreshes) {
            List<JSONObject> all = playlists();
            boolean replaced = false;
            for (int i = 0; i < all.size(); i++) {
                // Every entry with a matching id is replaced, and the playlist is added only when
                // none matched.
                if (all.get(i).optString("id").equals(playlist.optString("id"))) {
                    all.set(i, playlist);
                    replaced = true;
                }
            }
            if (!replaced) all.add(playlist);
            edit().putString("playlists", new JSONArray(all).toString()).apply();
        }
    }

    void remove(String id) {
        synchronized (refreshes) {
            removeNow(id);
        }
    }

    private static boolean isPlaylist(String id, JSONObject playlist) {
        return playlist.optString("id").equals(id);
    }

    /** Removes the playlist and everything kept for it: its customisation, home screens, saved
     *  channels and groups. If it was the active or a default playlist, that is passed on or
     *  cleared. */
    private void removeNow(String id) {
        List<JSONObject> all = playlists();
        all.removeIf(p -> isPlaylist(id, p));
        SharedPreferences.Editor editor = edit().putString("playlists", new JSONArray(all).toString());
        if (id.equals(activeId())) {
            // The first remaining playlist becomes active, or none when the list is now empty.
            editor.putString("active", all.isEmpty() ? "" : all.get(0).optString("id"));
        }
        if (id.equals(defaultLive())) editor.remove("default_live");
        if (id.equals(defaultVod())) editor.remove("default_vod");
        editor.remove("custom_" + id).remove("vod_rows_" + id).remove("vod_hidden_" + id);
        for (String base : HOME_KEYS) {
            String lived = base + id;
            for (String key : preferences.getAll().keySet()) {
                // Matches the main profile's "home_channels_p1" and profile copies like
                // "home_channels_p1@u1", but not "home_channels_p10".
                if (key.equals(lived) || key.startsWith(lived + "@")) editor.remove(key);
            }
        }
        editor.apply();
        // The channel file is kept while sealed, since only preference writes are dropped by
        // edit().
        if (!sealed) channelFile(id).delete();
        forgetInMyGroups(id);
    }

    static String newId() {
        return "p" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(new Random().nextInt(1296), 36);
    }

    // ---- Active ---------------------------------------------------------------------------

    String activeId() {
        String id = preferences.getString("active", "");
        // A stored id whose playlist is gone falls back to the first playlist, or "" when there
        // are none.
        if (playlist(id) != null) return id;
        List<JSONObject> all = playlists();
        return all.isEmpty() ? "" : all.get(0).optString("id");
    }

    JSONObject active() {
        String id = activeId();
        return id.isEmpty() ? null : playlist(id);
    }

    void setActive(String id) {
        // Any id is stored. activeId() checks it on every read.
        edit().putString("active", id).apply();
    }

    String defaultLive() {
        String id = preferences.getString("default_live", "");
        // A default whose playlist is gone reads as "".
        return playlist(id) == null ? "" : id;
    }

    String defaultVod() {
        String id = preferences.getString("default_vod", "");
        return playlist(id) == null ? "" : id;
    }

    void setDefaultLive(String id) {
        (id == null || id.isEmpty() ? edit().remove("default_live") : edit().putString("default_live", id))
                .apply();
    }

    /**
     * With idleReturn true, default "p2" and active "p1", this gives "p2". With idleReturn false
     * it gives "p1", and a null active gives "".
     */
    static String liveAfterDefault(boolean idleReturn, String defaultLive, String activeId) {
        return idleReturn && defaultLive != null && !defaultLive.isEmpty()
                ? defaultLive : (activeId == null ? "" : activeId);
    }

    void setDefaultVod(String id) {
        (id == null || id.isEmpty() ? edit().remove("default_vod") : edit().putString("default_vod", id))
                .apply();
    }

    // ---- The home screen ------------------------------------------------------------------
    //
    // Kept per playlist and per profile.

    List<JSONObject> homeChannels(String playlistId) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(preferences.getString(key("home_channels_" + playlistId), "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.optJSONObject(i);
                if (c != null) out.add(c);
            }
        } catch (JSONException ignored) { }
        return out;
    }

    void saveHomeChannels(String playlistId, List<JSONObject> channels) {
        // Only written when it changed.
        String json = new JSONArray(channels).toString();
        // The "" default never equals a JSON array, so the first save always writes. Saving an
        // unchanged list writes nothing.
        if (!json.equals(preferences.getString(key("home_channels_" + playlistId), ""))) {
            edit().putString(key("home_channels_" + playlistId), json).apply();
        }
    }

    JSONObject homeGuide(String playlistId) {
        try {
            return new JSONObject(preferences.getString(key("home_guide_" + playlistId), "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    void saveHomeGuide(String playlistId, JSONObject guide) {
        String json = guide.toString();
        if (!json.equals(preferences.getString(key("home_guide_" + playlistId), ""))) {
            edit().putString(key("home_guide_" + playlistId), json).apply();
        }
    }

    String lastChannel() {
        return preferences.getString(key("last_channel"), "");
    }

    JSONObject lastChannelDetails(String playlistId) {
        String json = preferences.getString(key("last_channel_" + playlistId), "");
        try {
            return json.isEmpty() ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    void setLastChannel(String id, String playlistId, JSONObject channel) {
        SharedPreferences.Editor editor = edit().putString(key("last_channel"), id);
        // The details are kept only when both a channel and a playlist id are given. The plain id
        // is always written.
        if (channel != null && playlistId != null && !playlistId.isEmpty()) {
            editor.putString(key("last_channel_" + playlistId), channel.toString());
        }
        editor.apply();
    }

    List<String> favourites() {
        String order = preferences.getString(key("favourite_order"), null);
        // Favourites from the old unordered set come sorted, until the first save moves them to
        // "favourite_order".
        if (order == null) return new ArrayList<>(new java.util.TreeSet<>(
                preferences.getStringSet(key("favourites"), Collections.<String>emptySet())));
        try {
            return new ArrayList<>(Customisation.list(new JSONArray(order)));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    private void saveFavourites(List<String> favourites) {
        // The old set is removed in the same write, so only the ordered list is read afterwards.
        edit().putString(key("favourite_order"), new JSONArray(favourites).toString())
                .remove(key("favourites")).apply();
    }

    boolean toggleFavourite(String groupId) {
        List<String> favourites = favourites();
        // Present means toggled off. Absent means appended at the end.
        boolean added = !favourites.remove(groupId);
        if (added) favourites.add(groupId);
        saveFavourites(favourites);
        return added;
    }

    VodLists vodLists() {
        return VodLists.parse(preferences.getString(key("vod_lists"), ""));
    }

    void saveVodLists(VodLists lists) {
        edit().putString(key("vod_lists"), lists.json()).apply();
    }

    SportsFavourites sportsFavourites() {
        return SportsFavourites.parse(preferences.getString(key("sports_favourites"), ""));
    }

    void saveSportsFavourites(SportsFavourites sports) {
        edit().putString(key("sports_favourites"), sports.json()).apply();
    }

    boolean moveFavourite(List<String> available, String groupId, int delta) {
        List<String> favourites = favourites();
        // When the move is refused, nothing is written.
        if (!Customisation.swapAmong(favourites, available, groupId, delta)) return false;
        saveFavourites(favourites);
        return true;
    }

    // ---- My groups -------------------------------------------------------------------------
    //
    // Kept per profile, under "my_groups" plus the profile's suffix.

    /** This profile's groups. */
    synchronized MyGroups myGroups() {
        return MyGroups.parse(preferences.getString(key(MY_GROUPS), ""));
    }

    /** Makes a change to this profile's groups alone, and says whether it changed anything. */
    synchronized boolean editMyGroups(Predicate<MyGroups> change) {
        MyGroups settings = myGroups();
        if (!change.test(settings)) return false;
        SharedPreferences.Editor editor = edit();
        // Empty groups leave no key behind.
        if (settings.isEmpty()) {
            editor.remove(key(MY_GROUPS));
        } else {
            editor.putString(key(MY_GROUPS), settings.json());
        }
        editor.apply();
        return true;
    }

    /** Every key my groups are kept under, for every profile. */
    private List<String> myGroupKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : preferences.getAll().keySet()) {
            // Matches "my_groups" and "my_groups@u1" but not "my_groups_moved", which shares the
            // prefix.
            if (key.equals(MY_GROUPS) || key.startsWith(MY_GROUPS + "@")) keys.add(key);
        }
        return keys;
    }

    /** Every group id held for that playlist, across every profile. */
    synchronized Set<String> myGroupIds(String playlistId) {
        Set<String> ids = new HashSet<>();
        for (String key : myGroupKeys()) {
            ids.addAll(MyGroups.parse(preferences.getString(key, "")).ids(playlistId));
        }
        return ids;
    }

    /** Brings a playlist's kept groups up to date with what its provider sent, for every profile.
     *  Returns whether anything changed. */
    synchronized boolean refreshMyGroups(String playlistId, Map<String, JSONObject> incoming) {
        // An empty delivery leaves every profile's groups as they were.
        if (incoming.isEmpty()) return false;
        SharedPreferences.Editor editor = edit();
        boolean changed = false;
        for (String key : myGroupKeys()) {
            MyGroups settings = MyGroups.parse(preferences.getString(key, ""));
            if (settings.refresh(playlistId, incoming)) {
                editor.putString(key, settings.json());
                changed = true;
            }
        }
        // Nothing is written unless some profile's groups changed.
        if (changed) editor.apply();
        return changed;
    }

    /** Take a playlist's groups out when that playlist goes. */
    synchronized private void forgetInMyGroups(String playlistId) {
        SharedPreferences.Editor editor = edit();
        for (String key : myGroupKeys()) {
            MyGroups settings = MyGroups.parse(preferences.getString(key, ""));
            if (settings.forget(playlistId)) editor.putString(key, settings.json());
        }
        editor.apply();
    }

    /** Done once: takes my groups out of each playlist's customisation and gives a copy to every
     *  profile that has none of its own yet. */
    private void moveMyGroups() {
        // Runs at construction, when the store is not yet sealed, so the flag and the moved data
        // are written together.
        if (preferences.getBoolean("my_groups_moved", false)) return;
        java.util.Map<String, JSONObject> all = new java.util.LinkedHashMap<>();
        for (JSONObject p : playlists()) all.put(p.optString("id"), custom(p.optString("id")));
        MyGroups settings = MyGroups.fromPlaylists(all);
        SharedPreferences.Editor editor = edit().putBoolean("my_groups_moved", true);
        if (!settings.isEmpty()) {
            for (JSONObject p : profiles()) {
                String key = MY_GROUPS + suffix(p.optString("id"));
                // A profile that already has its own groups keeps them.
                if (!preferences.contains(key)) editor.putString(key, settings.json());
            }
            for (java.util.Map.Entry<String, JSONObject> p : all.entrySet()) {
                if (!p.getValue().has(MY_GROUPS)) continue;
                p.getValue().remove(MY_GROUPS);
                // An emptied customisation is removed, as saveCustom does.
                if (p.getValue().length() == 0) editor.remove("custom_" + p.getKey());
                else editor.putString("custom_" + p.getKey(), p.getValue().toString());
            }
        }
        editor.apply();
    }

    /** Whether the old single switch for Xtream HLS was on. */
    boolean legacyHls() {
        return preferences.getBoolean("xtream_hls", false);
    }

    /** Gives playlists saved without a live format one, based on the old HLS switch. Done at
     *  start. */
    private void giveLiveFormats() {
        List<JSONObject> all = playlists();
        if (LiveFormat.migrate(all, legacyHls())) {
            edit().putString("playlists", new JSONArray(all).toString()).apply();
        }
    }

    JSONObject custom(String id) {
        try {
            return new JSONObject(preferences.getString("custom_" + id, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    void saveCustom(String playlistId, JSONObject custom) {
        (custom.length() == 0
                ? edit().remove("custom_" + playlistId)
                : edit().putString("custom_" + playlistId, custom.toString())).apply();
    }

    // The PIN, kept as a salted hash.

    boolean hasPin() {
        return !preferences.getString("pin_hash", "").isEmpty();
    }

    boolean checkPin(String pin) {
        String salt = preferences.getString("pin_salt", "");
        // With no hash stored, every PIN is refused, even one matching an empty salt.
        return hasPin() && M3uParser.sha256(salt + pin).equals(preferences.getString("pin_hash", ""));
    }

    void setPin(String pin) {
        if (pin == null || pin.isEmpty()) {
            // A null or empty PIN removes the PIN altogether.
            edit().remove("pin_hash").remove("pin_salt").apply();
            return;
        }
        // A fresh salt of up to 16 hex digits each time. The hash covers salt followed by PIN.
        String salt = Long.toHexString(new SecureRandom().nextLong());
        edit().putString("pin_salt", salt).putString("pin_hash", M3uParser.sha256(salt + pin)).apply();
    }

    // ---- The channel lists, one file each ------------------------------------------------
    //
    // Each playlist's channels are kept as a JSON array in their own file, read and written as a
    // stream rather than as one document.

    private File channelFile(String playlistId) {
        File dir = new File(context.getFilesDir(), "playlists");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // "p1/x" becomes "p1_x.json". Ids that differ only in other characters share a file.
        return new File(dir, playlistId.replaceAll("[^A-Za-z0-9_-]", "_") + ".json");
    }

    /** The saved channels, or null if there are none yet. */
    List<JSONObject> cachedChannels(String playlistId) {
        File file = channelFile(playlistId);
        if (!file.isFile()) return null;
        // Read as UTF-8, the same encoding writeChannels writes.
        try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            return readChannels(in);
        } catch (IOException | JSONException | IllegalStateException | JsonParseException e) {
            file.delete();
            return null;
        } catch (OutOfMemoryError e) {
            // Too large to hold; the file is kept and the caller goes without it.
            return null;
        }
    }

    /** The saved channels that {@code accept} keeps, and no more than {@code max} of them. The file
     *  is read one channel at a time, so only the matches are held. */
    List<JSONObject> channelsMatching(String playlistId, Predicate<JSONObject> accept, int max) {
        List<JSONObject> out = new ArrayList<>();
        File file = channelFile(playlistId);
        if (!file.isFile()) return out;
        try (Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            JsonReader reader = new JsonReader(in);
            HashMap<String, String> groups = new HashMap<>();
            reader.beginArray();
            // Stops as soon as max matches are held. The array is not closed because reading may
            // end part way through.
            while (reader.hasNext() && out.size() < max) {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                JSONObject channel = channel(reader, groups);
                if (accept.test(channel)) out.add(channel);
            }
        } catch (IOException | JSONException | IllegalStateException | JsonParseException | OutOfMemoryError e) {
            Log.w("ForgeStandalone", "Couldn't look through a saved channel list", e);
        }
        return out;
    }

    /**
     * Reads a channel list, keeping only one copy of each group's name, since many channels share
     * the same few group names.
     */
    static List<JSONObject> readChannels(Reader in) throws IOException, JSONException {
        List<JSONObject> out = new ArrayList<>();
        HashMap<String, String> groups = new HashMap<>();
        JsonReader reader = new JsonReader(in);
        reader.beginArray();
        while (reader.hasNext()) {
            // Entries that are not objects are skipped, not failed on.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue();
                continue;
            }
            out.add(channel(reader, groups));
        }
        // Requires the array to be closed. Truncated input throws, and the caller deletes the
        // file.
        reader.endArray();
        return out;
    }

    private static JSONObject channel(JsonReader reader, Map<String, String> groups) throws IOException, JSONException {
        JSONObject channel = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            switch (reader.peek()) {
                // Group names are shared between channels rather than copied for each.
                case STRING -> {
                    String value = reader.nextString();
                    // The first string seen for a group name is stored, and every later channel
                    // with an equal name gets that same instance.
                    if (key.equals("group")) value = groups.computeIfAbsent(value, PlaylistStore::identity);
                    channel.put(key, value);
                }
                case NUMBER -> {
                    // On a NUMBER token nextString gives the number's text, which is tried as the
                    // narrowest type first. "42" becomes Integer 42, "3000000000" becomes Long,
                    // "1.5" and "1e3" become Double.
                    String number = reader.nextString();
                    try {
                        channel.put(key, Integer.parseInt(number));
                    } catch (NumberFormatException asText) {
                        try {
                            channel.put(key, Long.parseLong(number));
                        } catch (NumberFormatException stillText) {
                            channel.put(key, Double.parseDouble(number));
                        }
                    }
                }
                case BOOLEAN -> channel.put(key, reader.nextBoolean());
                // A null value is consumed and left out, so the key is absent from the channel.
                case NULL -> reader.nextNull();
                // Arrays and objects are kept whole.
                default -> {
                    // Reads just the one nested value from the stream, then rebuilds it as an
                    // org.json array or object from its text.
                    com.google.gson.JsonElement value = com.google.gson.JsonParser.parseReader(reader);
                    channel.put(key, value.isJsonArray()
                            ? new JSONArray(value.toString())
                            : new JSONObject(value.toString()));
                }
            }
        }
        reader.endObject();
        return channel;
    }

    void saveChannels(String playlistId, List<JSONObject> channels) throws IOException {
        // While sealed, nothing is written and no error is raised.
        if (sealed) return;
        writeChannels(channelFile(playlistId), channels);
    }

    /** Saves the channels only if the ticket's refresh may still save; returns whether it did. */
    boolean saveChannels(Refreshes.Ticket ticket, List<JSONObject> channels) throws IOException {
        // While sealed the inner save returns without writing, yet the ticket is still recorded as
        // having saved.
        return refreshes.save(ticket, () -> saveChannels(ticket.id, channels));
    }

    /**
     * Orders channel-list saves per playlist. A save goes through only while the playlist still has
     * the address it had when its refresh began, and no refresh begun later has saved already.
     */
    static final class Refreshes {
        private long serial;
        private final Map<String, Long> saved = new HashMap<>();
        private final java.util.function.Function<String, JSONObject> playlists;

        Refreshes(java.util.function.Function<String, JSONObject> playlists) {
            this.playlists = playlists;
        }

        /** Opens a ticket against a playlist as it exists now. */
        synchronized Ticket begin(JSONObject playlist) {
            // The serial is incremented before use, so the first ticket gets 1 and each later one
            // is higher, whatever the playlist.
            return new Ticket(playlist.optString("id"), VodCatalogue.Scope.address(playlist), serial += 1L);
        }

        /** Whether the playlist ticketed still exists with the address it was begun with. */
        private boolean setUpAsBegun(Ticket ticket) {
            JSONObject latest;
            try {
                latest = playlists.apply(ticket.id);
            } catch (RuntimeException ignored) {
                return false;
            }
            return latest != null && VodCatalogue.Scope.address(latest).equals(ticket.address);
        }

        /** Runs the write unless the playlist changed or a later refresh has saved already. Returns
         *  whether it ran. */
        synchronized boolean save(Ticket ticket, Write write) throws IOException {
            Long last = saved.get(ticket.id);
            // A save goes through only if the playlist is unchanged and no ticket with a higher
            // serial has saved for it yet. Equal serials pass, so one ticket may save more than
            // once. Serials 3 then 5 both save; a later 4 is refused.
            if (setUpAsBegun(ticket) && (last == null || last <= ticket.serial)) {
                write.run();
                saved.put(ticket.id, ticket.serial);
                return true;
            }
            return false;
        }

        /** Whether this ticket's save is the last one made and the playlist is unchanged since. */
        synchronized boolean latest(Ticket ticket) {
            Long last = saved.get(ticket.id);
            // True only for the ticket whose serial was the last recorded save, and only while the
            // playlist keeps the address it began with.
            return last != null && last.longValue() == ticket.serial && setUpAsBegun(ticket);
        }

        interface Write {
            void run() throws IOException;
        }

        static final class Ticket {
            final String id;
            private final String address;
            private final long serial;

            private Ticket(String id, String address, long serial) {
                this.id = id;
                this.address = address;
                this.serial = serial;
            }
        }
    }

    /** Writes a temporary file and renames it over the target, so an interrupted write leaves the
     *  list that was already there. */
    static void writeChannels(File target, List<JSONObject> channels) throws IOException {
        synchronized (SAVING) {
            File dir = target.getParentFile();
            // Temporary files left behind by earlier writes that never got as far as their rename.
            File[] leftBehind = dir.listFiles((d, name) -> name.startsWith(target.getName() + ".") && name.endsWith(".tmp"));
            if (leftBehind != null) for (File file : leftBehind) file.delete();
            File temp = File.createTempFile(target.getName() + ".", ".tmp", dir);
            try (JsonWriter out = new JsonWriter(
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")))) {
                out.beginArray();
                // Each channel's text is written as-is, without being parsed again.
                for (JSONObject c : channels) out.jsonValue(c.toString());
                out.endArray();
            } catch (IOException e) {
                temp.delete();
                // The storage-full message is chosen when the error text or the free space says
                // so.
                throw new IOException(storageFull(dir, e)
                        ? "There isn't enough free storage on this TV to save the channel list. Free up some space, then try again."
                        : "Could not write the channel list to this TV's storage (" + e.getMessage() + ").", e);
            }
            // The list is written in full to the temporary file first, so the target only ever
            // holds a complete list.
            if (!temp.renameTo(target)) {
                // Some filesystems won't rename over an existing file.
                if (target.delete() && temp.renameTo(target)) return;
                temp.delete();
                throw new IOException("Could not replace the saved channel list on this TV's storage. Restart the TV, then try again.");
            }
        }
    }

    /** Whether the failure looks like storage running out. */
    private static boolean storageFull(File dir, IOException failure) {
        // String.valueOf turns a missing message into "null", so the checks below never see null.
        String said = String.valueOf(failure.getMessage());
        // Less than a megabyte left is full whatever the error was called.
        return said.contains("ENOSPC") || said.toLowerCase(Locale.ROOT).contains("no space")
                || dir.getUsableSpace() < 1_048_576;
    }

    /** Keeps the first copy of a group name seen. */
    private static String identity(String group) {
        return group;
    }

}

package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One profile's own channel groups. A group may hold channels from several playlists, so each
 * entry keeps its playlist id and a snapshot of the channel, which lets a channel from another
 * playlist be shown and played. Kept as JSON array text:
 * [{"name":"…","channels":[{"playlist":"p1","id":"…","channel":{…}}]}].
 * Every edit changes this object in place and says whether it changed anything.
 */
final class MyGroups {

    /** One channel in a group. */
    private static final class Entry {
        final String playlist, id;
        JSONObject channel;
        Entry(String playlist, String id, JSONObject channel) {
            this.playlist = playlist; this.id = id; this.channel = channel;
        }
    }

    private static final class Group {
        String name;
        final List<Entry> channels = new ArrayList<>();
        Group(String name) { this.name = name; }
    }

    private final List<Group> groups = new ArrayList<>();

    /** Empty or unreadable text gives no groups. */
    static MyGroups parse(String json) {
        MyGroups out = new MyGroups();
        try {
            JSONArray array = new JSONArray(json == null || json.isEmpty() ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject g = array.optJSONObject(i);
                if (g == null) continue;
                Group group = out.group(g.optString("name"), true);
                JSONArray channels = g.optJSONArray("channels");
                if (group == null || channels == null) continue;
                for (int j = 0; j < channels.length(); j++) {
                    JSONObject e = channels.optJSONObject(j);
                    if (e == null) continue;
                    JSONObject channel = e.optJSONObject("channel");
                    out.put(group, e.optString("playlist"), e.optString("id"),
                            channel == null ? new JSONObject() : channel);
                }
            }
        } catch (JSONException ignored) { }   // unreadable settings = no groups, not a crash
        return out;
    }

    /**
     * The groups each playlist kept under "my_groups" in its customisation, merged by name in
     * playlist order. They are read as an array of {"name","channels"} or as an object of name to
     * channels; a channel is its id or its object. The key itself is left in place.
     */
    static MyGroups fromPlaylists(Map<String, JSONObject> customByPlaylistId) {
        MyGroups out = new MyGroups();
        for (Map.Entry<String, JSONObject> p : customByPlaylistId.entrySet()) {
            Object old = p.getValue().opt("my_groups");
            if (old instanceof JSONArray) {
                JSONArray array = (JSONArray) old;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject g = array.optJSONObject(i);
                    if (g != null) out.take(p.getKey(), g.optString("name"), g.optJSONArray("channels"));
                }
            } else if (old instanceof JSONObject) {
                JSONObject object = (JSONObject) old;
                for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                    String name = names.next();
                    out.take(p.getKey(), name, object.optJSONArray(name));
                }
            }
        }
        return out;
    }

    private void take(String playlist, String name, JSONArray channels) {
        Group group = group(name, true);
        if (group == null || channels == null) return;
        for (int i = 0; i < channels.length(); i++) {
            Object c = channels.opt(i);
            if (c instanceof JSONObject) {
                JSONObject channel = (JSONObject) c;
                put(group, playlist, channel.optString("id"), channel);
            } else if (c instanceof String) {
                put(group, playlist, (String) c, new JSONObject());
            }
        }
    }

    /** The named group; with create, a missing one is added at the end. A blank name is none. */
    private Group group(String name, boolean create) {
        if (name == null || name.trim().isEmpty()) return null;
        for (Group g : groups) if (g.name.equals(name)) return g;
        if (!create) return null;
        Group g = new Group(name);
        groups.add(g);
        return g;
    }

    /** Adds an entry unless the id is blank or already in the group. */
    private boolean put(Group group, String playlist, String id, JSONObject channel) {
        if (id.isEmpty() || playlist.isEmpty() || index(group, id) >= 0) return false;
        group.channels.add(new Entry(playlist, id, channel));
        return true;
    }

    private static int index(Group group, String channelId) {
        for (int i = 0; i < group.channels.size(); i++) {
            if (group.channels.get(i).id.equals(channelId)) return i;
        }
        return -1;
    }

    String json() {
        try {
            JSONArray out = new JSONArray();
            for (Group g : groups) {
                JSONArray channels = new JSONArray();
                for (Entry e : g.channels) {
                    channels.put(new JSONObject().put("playlist", e.playlist).put("id", e.id)
                            .put("channel", e.channel));
                }
                out.put(new JSONObject().put("name", g.name).put("channels", channels));
            }
            return out.toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    boolean isEmpty() { return groups.isEmpty(); }

    /** The channel ids of that playlist held in any group. */
    Set<String> ids(String playlistId) {
        Set<String> ids = new HashSet<>();
        for (Group g : groups) for (Entry e : g.channels) if (e.playlist.equals(playlistId)) ids.add(e.id);
        return ids;
    }

    /**
     * Brings that playlist's entries up to date with what its provider sent (channel id to
     * channel): a channel sent again gets the new snapshot, one no longer sent is dropped.
     */
    boolean refresh(String playlistId, Map<String, JSONObject> incoming) {
        boolean changed = false;
        for (Group g : groups) {
            for (Iterator<Entry> it = g.channels.iterator(); it.hasNext(); ) {
                Entry e = it.next();
                if (!e.playlist.equals(playlistId)) continue;
                JSONObject fresh = incoming.get(e.id);
                if (fresh == null) {
                    it.remove();
                    changed = true;
                } else if (!fresh.toString().equals(e.channel.toString())) {
                    e.channel = fresh;
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** Takes out every entry of a playlist that went; the groups themselves stay. */
    boolean forget(String playlistId) {
        boolean changed = false;
        for (Group g : groups) {
            for (Iterator<Entry> it = g.channels.iterator(); it.hasNext(); ) {
                if (it.next().playlist.equals(playlistId)) { it.remove(); changed = true; }
            }
        }
        return changed;
    }

    // ---- What the screens read and edit ----------------------------------------------------

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Group g : groups) names.add(g.name);
        return names;
    }

    /** Place of the channel within the group: lower first; -1 is not in it. */
    int order(String group, String channelId) {
        Group g = group(group, false);
        return g == null ? -1 : index(g, channelId);
    }

    boolean has(String group, String channelId) { return order(group, channelId) >= 0; }

    /** Copies of the group's channel snapshots in order, each carrying its "playlist" id. */
    List<JSONObject> channels(String group) {
        List<JSONObject> out = new ArrayList<>();
        Group g = group(group, false);
        if (g == null) return out;
        try {
            for (Entry e : g.channels) {
                out.add(new JSONObject(e.channel.toString()).put("id", e.id).put("playlist", e.playlist));
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return out;
    }

    /** Adds a channel of that playlist to an existing group; false when it is there already. */
    boolean add(String group, String playlistId, JSONObject channel) {
        Group g = group(group, false);
        return g != null && channel != null && playlistId != null
                && put(g, playlistId, channel.optString("id"), channel);
    }

    boolean remove(String group, String channelId) {
        Group g = group(group, false);
        int at = g == null ? -1 : index(g, channelId);
        if (at < 0) return false;
        g.channels.remove(at);
        return true;
    }

    /** A new empty group at the end; refused for a blank or taken name. */
    boolean create(String name) {
        if (name == null || name.trim().isEmpty() || group(name, false) != null) return false;
        group(name, true);
        return true;
    }

    /** Refused when the old group is missing or the new name is blank or taken. */
    boolean rename(String from, String to) {
        Group g = group(from, false);
        if (g == null || to == null || to.trim().isEmpty() || group(to, false) != null) return false;
        g.name = to;
        return true;
    }

    boolean delete(String name) {
        Group g = group(name, false);
        return g != null && groups.remove(g);
    }

    /** Moves a group delta places; refused when it would leave the list. */
    boolean move(String group, int delta) {
        Group g = group(group, false);
        return g != null && shift(groups, groups.indexOf(g), delta);
    }

    /** Moves a channel delta places within its group; refused when it would leave the group. */
    boolean moveChannel(String group, String channelId, int delta) {
        Group g = group(group, false);
        return g != null && shift(g.channels, index(g, channelId), delta);
    }

    private static <T> boolean shift(List<T> list, int from, int delta) {
        int to = from + delta;
        if (from < 0 || delta == 0 || to < 0 || to >= list.size()) return false;
        list.add(to, list.remove(from));
        return true;
    }
}

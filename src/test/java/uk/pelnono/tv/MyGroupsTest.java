/*
 * Checks MyGroups, a set of named channel groups that can hold channels from several playlists.
 * Parsing tolerates bad text, and each edit returns whether anything changed. State survives a
 * json() and parse() round trip, and refresh or forget on one playlist leaves the other playlists'
 * channels alone. Tests build channels with the channel helper and read results back through
 * order, channels, ids and names.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MyGroupsTest {

    /**
     * Builds the smallest channel object the tests pass to add and refresh: an id and a display
     * name, nothing else.
     */
    private static JSONObject channel(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    @Test
    public void garbageParsesEmpty() {
        // Empty text, a truncated object, an empty object, an array of non-objects and a group
        // whose name is only a space all come back as an empty set rather than throwing.
        for (String text : new String[] {"", "{", "{}", "[1,\"x\"]", "[{\"name\":\" \"}]"}) {
            assertTrue(text, MyGroups.parse(text).isEmpty());
        }
    }

    @Test
    public void editsSpanPlaylistsAndRefuseWhatChangesNothing() throws Exception {
        MyGroups groups = MyGroups.parse("");
        assertTrue(groups.create("News"));
        // Creating a name that already exists changes nothing, so it returns false; adding to the
        // missing group Films and adding p1-1 a second time are refused the same way.
        assertFalse(groups.create("News"));
        assertFalse(groups.add("Films", "p1", channel("p1-1", "One")));
        assertTrue(groups.add("News", "p1", channel("p1-1", "One")));
        assertTrue(groups.add("News", "p2", channel("p2-9", "Nine")));
        assertFalse(groups.add("News", "p1", channel("p1-1", "One")));

        // Reparsing the serialised form checks that channel order and the playlist each channel
        // came from survive the round trip.
        MyGroups kept = MyGroups.parse(groups.json());
        assertEquals(1, kept.order("News", "p2-9"));
        // order gives the channel's zero-based position in the group, and -1 for an id the group
        // does not hold.
        assertEquals(-1, kept.order("News", "p1-2"));
        assertEquals("p2", kept.channels("News").get(1).getString("playlist"));
        assertEquals("Nine", kept.channels("News").get(1).getString("name"));

        // p2-9 is already last at index 1, so moving it by +1 is refused, while -1 takes it to
        // index 0.
        assertFalse(kept.moveChannel("News", "p2-9", 1));
        assertTrue(kept.moveChannel("News", "p2-9", -1));
        assertEquals(0, kept.order("News", "p2-9"));
        assertTrue(kept.create("Sport"));
        // Renaming onto an existing group name is refused, as is moving the first group further
        // up.
        assertFalse(kept.rename("Sport", "News"));
        assertFalse(kept.move("News", -1));
        assertTrue(kept.move("Sport", -1));
        assertEquals(Arrays.asList("Sport", "News"), kept.names());
        assertTrue(kept.remove("News", "p1-1"));
        assertFalse(kept.remove("News", "p1-1"));
        assertTrue(kept.delete("Sport"));
        assertTrue(kept.delete("News"));
        assertTrue(kept.isEmpty());
    }

    @Test
    public void refreshAndForgetTouchOnlyThatPlaylist() throws Exception {
        MyGroups groups = MyGroups.parse("");
        groups.create("G");
        groups.add("G", "p1", channel("p1-1", "Old"));
        groups.add("G", "p1", channel("p1-2", "Gone"));
        groups.add("G", "p2", channel("p2-1", "Other"));
        Map<String, JSONObject> incoming = Collections.singletonMap("p1-1", channel("p1-1", "New"));

        // refresh replaces p1's entries from the incoming map: p1-1 takes the new name and p1-2,
        // absent from the map, is dropped. The same refresh again changes nothing and returns
        // false.
        assertTrue(groups.refresh("p1", incoming));
        assertFalse(groups.refresh("p1", incoming));
        assertEquals(Collections.singleton("p1-1"), groups.ids("p1"));
        assertEquals("New", groups.channels("G").get(0).getString("name"));

        // forget removes every p1 channel but keeps group G, which still holds p2-1.
        assertTrue(groups.forget("p1"));
        assertFalse(groups.forget("p1"));
        assertEquals(Collections.singleton("p2-1"), groups.ids("p2"));
        assertEquals(Collections.singletonList("G"), groups.names());
    }

    @Test
    public void fromPlaylistsMergesByNameInPlaylistOrder() throws Exception {
        // LinkedHashMap keeps p1 ahead of p2, so the merged group lists p1's channel first.
        Map<String, JSONObject> custom = new LinkedHashMap<>();
        // p1 stores groups as an array of name plus channel ids, and p2 as an object keyed by
        // group name holding channel objects. Both forms are read and merged under the one name
        // Fav.
        custom.put("p1", new JSONObject().put("my_groups", new JSONArray()
                .put(new JSONObject().put("name", "Fav").put("channels", new JSONArray().put("p1-1")))));
        custom.put("p2", new JSONObject().put("my_groups", new JSONObject()
                .put("Fav", new JSONArray().put(channel("p2-4", "Four")))));
        custom.put("p3", new JSONObject());

        MyGroups groups = MyGroups.fromPlaylists(custom);
        assertEquals(Collections.singletonList("Fav"), groups.names());
        assertEquals(1, groups.order("Fav", "p2-4"));
        assertEquals("p2", groups.channels("Fav").get(1).getString("playlist"));
        // Reading leaves my_groups in place in the playlist's own data.
        assertTrue(custom.get("p1").has("my_groups"));
        // A playlist without my_groups gives an empty result.
        assertTrue(MyGroups.fromPlaylists(Collections.singletonMap("p3", new JSONObject())).isEmpty());
    }
}

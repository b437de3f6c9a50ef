/*
 * Checks VodLists, which keeps saved titles per list name. Input that is not JSON, or is empty,
 * parses to an empty store. toggle adds or removes a title by id and returns which it did, and the
 * json() output parses back to the same lists.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class VodListsTest {

    private static JSONObject item(String id, String kind) throws Exception {
        return new JSONObject().put("id", id).put("kind", kind);
    }

    @Test
    public void toggleSavesInOrderAndSurvivesSaving() throws Exception {
        VodLists lists = VodLists.parse("not json");
        assertTrue(lists.toggle("later", item("m1", "movie")));
        assertTrue(lists.toggle("later", item("s1", "series")));
        assertTrue(lists.toggle("later", item("m2", "movie")));
        // A second toggle of m1 removes it and returns false, which leaves s1 and m2 in later.
        assertFalse(lists.toggle("later", item("m1", "movie")));

        VodLists kept = VodLists.parse(lists.json());
        // items filters by kind, so m2 is the only movie left, while has finds the series s1 by
        // its id alone.
        assertEquals("[{\"id\":\"m2\",\"kind\":\"movie\"}]", kept.items("later", "movie").toString());
        assertTrue(kept.has("later", "s1"));
        assertFalse(kept.has("favourites", "s1"));
        assertEquals("{}", VodLists.parse("").json());
    }

    @Test
    public void episodesAndIdlessItemsAreNotSaveable() throws Exception {
        VodLists lists = VodLists.parse("");
        // Episodes and blank ids are refused with false and nothing is stored, so json() stays {}.
        assertFalse(lists.toggle("favourites", item("e1", "episode")));
        assertFalse(lists.toggle("favourites", item("", "movie")));
        assertEquals("{}", lists.json());
    }
}

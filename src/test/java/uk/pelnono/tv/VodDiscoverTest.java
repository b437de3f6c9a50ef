/*
 * Exercises VodDiscover directly, without the app. Titles are added per kind with a category, a
 * date, a rating, an added number and a poster flag. The rows for each kind are then compared as
 * one compact string, along with the category list, the twenty-item row cap and the place given to
 * a row missing from a saved order.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VodDiscoverTest {

    private static String describe(List<VodDiscover.Row<String>> rows) {
        List<String> out = new ArrayList<>();
        // Each row prints as id/title=[items], with rows joined by spaces, so one string
        // comparison checks both the order and the contents.
        for (VodDiscover.Row<String> row : rows) out.add(row.id + "/" + row.title + "=" + row.items);
        return String.join(" ", out);
    }

    @Test
    public void buildsFeaturedRowsThenOneRowPerCategory() {
        VodDiscover<String> discover = new VodDiscover<>(2024);
        discover.add("movie", "a", "Drama", "2024-05-01", "8.1", 300, true);
        discover.add("movie", "b", "action", "2010", "6", 200, true);
        // No poster: kept out of the featured rows, but still in its category.
        discover.add("movie", "c", "Drama", "2023", null, 400, false);
        discover.add("movie", "d", "Drama", null, "9", 0, true);
        discover.add("series", "s", "Kids", "1999", "x", 0, true);
        // Recent leaves out d, whose added value is 0, and puts a (300) before b (200). New holds
        // only a, which is dated in the year 2024 given to the constructor. Top puts d (9) above a
        // (8.1). The category rows put action before Drama, so case is ignored when they are
        // sorted.
        assertEquals("recent/Recently added=[a, b] new/New releases=[a] top/Top rated=[d, a]"
                + " category:action/action=[b] category:Drama/Drama=[a, c, d]", describe(discover.rows("movie")));
        assertEquals("category:Kids/Kids=[s]", describe(discover.rows("series")));
        assertEquals("[action, Drama]", discover.categories("movie").toString());
    }

    @Test
    public void rowsHoldAtMostTwentyNewestFirst() {
        VodDiscover<String> discover = new VodDiscover<>(2024);
        // Years 1990 to 2014, no poster and an added value of 0 leave no featured row, so row 0 is
        // the All category; it keeps 20 of the 25 titles, starting with m24 from 2014.
        for (int index = 0; index < 25; index++) discover.add("movie", "m" + index, "All", String.valueOf(1990 + index), null, 0, false);
        List<String> items = discover.rows("movie").get(0).items;
        assertEquals(20, items.size());
        assertEquals("m24", items.get(0));
    }

    @Test
    public void unlistedRowsArePlacedAfterEveryListedOne() {
        // A repeated id keeps its first index, so the highest place can pass the map's size.
        Map<String, Integer> order = new HashMap<>();
        order.put("top", 0);
        order.put("recent", 2);
        // A listed id gets back its own index.
        assertEquals(2, VodDiscover.place(order, "recent"));
        assertTrue(VodDiscover.place(order, "category:New") > 2);
    }
}

/*
 * Checks Recommendations over plain string items, built with a current year and a clock in
 * seconds. The watched history sets the taste, offered titles are ranked by how well they match
 * it, and categories are ranked by progress and recency. Each test builds its own model.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecommendationsTest {
    /**
     * Times are in seconds, so DAY is 86,400 and sixty days back is NOW minus 5,184,000.
     */
    private static final long NOW = 1_700_000_000L, DAY = 24 * 60 * 60;

    @Test
    public void recommendsUnwatchedTitlesByMatchYearAndRating() {
        Recommendations<String> model = new Recommendations<>(2024, NOW);
        // An empty history is not enough, but one watched title with a category and genre is.
        assertFalse(model.enough());
        model.watched("movie", "m1", "Heat", "Action", "Crime, Thriller", .5, NOW);
        assertTrue(model.enough());
        // m1 is already watched, and m9's title matches the watched Heat ignoring case, so neither
        // is returned. Unrelated shares neither category nor genre. Both matches both and leads
        // even without a rating, and New beats Old. Series get nothing, since only a movie was
        // watched.
        model.offer("movie", "m1", "heat", "Heat", "Action", "Crime", "1995", "8");
        model.offer("movie", "m9", "heat again", "HEAT", "Action 4K", "Crime", "1995", "8");
        model.offer("movie", "m2", "old", "Old", "Action", null, "1990", "6");
        model.offer("movie", "m3", "new", "New", "Drama", "Thriller", "2024", "8");
        model.offer("movie", "m4", "unrelated", "Unrelated", "Comedy", "Comedy", "2024", "9");
        model.offer("movie", "m5", "both", "Both", "Action", "Crime", "2020", null);
        model.offer("series", "s1", "show", "Show", "Action", "Comedy", "2024", "9");
        assertEquals("[both, new, old]", model.best("movie").toString());
        assertEquals("[]", model.best("series").toString());
    }

    @Test
    public void favouriteCategoriesWeighProgressAndRecency() {
        Recommendations<String> model = new Recommendations<>(2024, NOW);
        model.watched("movie", "m1", "A", "Done", "", 1, NOW);
        model.watched("movie", "m2", "B", "Done", "", .2, NOW);
        // Past the duration counts as complete, not more.
        model.watched("movie", "m3", "C", "Over", "", 3, NOW);
        model.watched("movie", "m4", "D", "Old", "", 1, NOW - 60 * DAY);
        model.watched("movie", "m5", "E", "Recent", "", .3, NOW);
        model.watched("series", "s1", "F", "Shows", "", 1, NOW);
        // Done has one full watch and one 0.2 watch, Over is capped at one and Recent is a recent
        // 0.3. Old is complete but sixty days back, and the top three leave it out. Series are
        // ranked on their own.
        assertEquals("[Done, Over, Recent]", model.favouriteCategories("movie", 3).toString());
        assertEquals("[Shows]", model.favouriteCategories("series", 4).toString());
    }

    @Test
    public void aHistoryWithoutCategoryOrGenreIsNotEnough() {
        Recommendations<String> model = new Recommendations<>(2024, NOW);
        // A title with an empty category and genre gives the model nothing to match, even when
        // fully watched.
        model.watched("series", "", "Show", "", "", 1, NOW);
        assertFalse(model.enough());
    }

    @Test
    public void bestHoldsEachTitleOnceAndAtMostTwenty() {
        Recommendations<String> model = new Recommendations<>(2024, NOW);
        model.watched("movie", "w", "Watched", "All", "", 1, NOW);
        // Dup and dup count as one title, so the higher-rated offer takes the single place and
        // heads the list; the twenty-seven offers are cut to twenty.
        model.offer("movie", "d1", "dup low", "Dup", "All", null, "2024", "2");
        model.offer("movie", "d2", "dup high", "dup", "All", null, "2024", "10");
        for (int index = 0; index < 25; index++) model.offer("movie", "m" + index, "m" + index, "M" + index, "All", null, null, null);
        assertEquals(20, model.best("movie").size());
        assertEquals("dup high", model.best("movie").get(0));
        assertFalse(model.best("movie").contains("dup low"));
    }
}

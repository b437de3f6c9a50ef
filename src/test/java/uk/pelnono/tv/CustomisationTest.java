/*
 * Unit checks of two Customisation helpers: list, which turns a JSON array into strings, and
 * swapAmong, which moves an entry by a step counted over the shown entries only.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class CustomisationTest {

    @Test
    public void listSkipsBlanksOthersAndRepeats() throws Exception {
        // 3, "" and null are dropped, and so is the repeated "a", leaving a, b in first-seen
        // order.
        assertEquals(Arrays.asList("a", "b"),
                Customisation.list(new JSONArray("[\"a\", 3, \"\", null, \"b\", \"a\"]")));
    }

    @Test
    public void swapAmongCountsOnlyShownEntries() {
        List<String> list = new ArrayList<>(Arrays.asList("a", "x", "b"));
        List<String> shown = Arrays.asList("a", "b");
        // x is hidden, so b's step of -1 lands on a: the two trade places and x stays in the
        // middle.
        assertTrue(Customisation.swapAmong(list, shown, "b", -1));
        assertEquals(Arrays.asList("b", "x", "a"), list);
        // Refusals leave the list as it was.
        assertFalse(Customisation.swapAmong(list, shown, "b", -1));
        assertFalse(Customisation.swapAmong(list, shown, "x", 1));
        assertFalse(Customisation.swapAmong(list, shown, "a", 0));
        assertEquals(Arrays.asList("b", "x", "a"), list);
    }
}

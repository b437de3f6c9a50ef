package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h600dp-mdpi")
public class WindowedRailTest {

    /** Counts the tiles made and records the positions bound. */
    private static final class Tiles implements WindowedRail.Binder {
        int created, released;
        final List<Integer> bound = new ArrayList<>();
        @Override public View create() { created++; return new View(RuntimeEnvironment.getApplication()); }
        @Override public void bind(View tile, int position) { bound.add(position); }
        @Override public void unbind(View tile) { released++; }
    }

    private static List<Integer> positions(WindowedRail rail) {
        List<Integer> out = new ArrayList<>();
        rail.forEachTile((position, tile) -> out.add(position));
        return out;
    }

    private static List<Integer> span(int first, int last) {
        List<Integer> out = new ArrayList<>();
        for (int position = first; position <= last; position++) out.add(position);
        return out;
    }

    /** 100 px tiles 10 px apart in a 400 px strip with 40 px keep margins and padding. */
    private static WindowedRail rail(Tiles tiles, int count) {
        WindowedRail rail = new WindowedRail(RuntimeEnvironment.getApplication(), tiles, 100, 150, 10, 40, 40);
        rail.setPadding(40, 0, 40, 0);
        rail.setCount(count);
        rail.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rail.layout(0, 0, 400, rail.getMeasuredHeight());
        return rail;
    }

    @Test
    public void onlyTilesNearViewExistAndAJumpRecyclesThem() {
        Tiles tiles = new Tiles();
        WindowedRail rail = rail(tiles, 100);
        // Tiles 0 to 3 are in view, and two more are bound past the right edge.
        assertEquals(span(0, 5), positions(rail));
        // Tile 50 lands at the right keep margin, so 47 to 51 are in view.
        rail.focusPosition(50, true);
        assertEquals(span(45, 53), positions(rail));
        assertEquals(6, tiles.released);
        assertEquals(9, tiles.created);
        tiles.bound.clear();
        rail.rebind();
        assertEquals(span(45, 53), tiles.bound);
    }

    @Test
    public void theRememberedTileStaysUntilTheMemoryIsCleared() {
        WindowedRail rail = rail(new Tiles(), 100);
        rail.focusPosition(50, true);
        rail.noteFocus(50);
        rail.focusPosition(0, true);
        List<Integer> expected = span(0, 5);
        expected.add(50);
        assertEquals(expected, positions(rail));
        rail.clearFocusMemory();
        assertEquals(span(0, 5), positions(rail));
    }

    @Test
    public void aGrowingCountBindsTheNewPositions() {
        Tiles tiles = new Tiles();
        WindowedRail rail = rail(tiles, 2);
        assertEquals(span(0, 1), positions(rail));
        rail.setCount(3);
        assertEquals(span(0, 2), positions(rail));
        assertEquals(span(0, 2), tiles.bound);
    }
}

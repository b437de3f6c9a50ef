package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

/** The ordered id lists kept in a profile's or playlist's customisation, such as the favourites. */
final class Customisation {

    private Customisation() { }

    /** The ids in stored order. Entries that are not text, or are empty, and repeats are skipped. */
    static List<String> list(JSONArray array) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object id = array.opt(i);
            if (id instanceof String && !((String) id).isEmpty()) ids.add((String) id);
        }
        return new ArrayList<>(ids);
    }

    /**
     * Moves id delta places counting only the entries also in available (those shown), by
     * swapping it with the entry it lands on; the others keep their places. Refused, with the list
     * untouched, when id is not shown or the move would leave the shown entries.
     */
    static boolean swapAmong(List<String> list, List<String> available, String id, int delta) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) if (available.contains(list.get(i))) shown.add(i);
        int from = shown.indexOf(list.indexOf(id));
        int to = from + delta;
        if (from < 0 || delta == 0 || to < 0 || to >= shown.size()) return false;
        int a = shown.get(from), b = shown.get(to);
        list.set(a, list.get(b));
        list.set(b, id);
        return true;
    }
}

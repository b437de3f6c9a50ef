package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's preferred sports, ranked.
 *
 * <p>A sport's presence in the ranking IS its preference; an empty ranking means the user picked
 * nothing.
 *
 * <p>Stored in the preferences JSON as an array of sport slugs under {@link #KEY}.
 */
final class SportsPreferred {

    static final String KEY = "sports_preferred";

    /** Ranking cap. */
    static final int MAX = 12;

    private SportsPreferred() {}

    /** Ranked sport slugs, most preferred first; empty when nothing is preferred. */
    static List<String> ranking(JSONObject prefs) {
        List<String> out = new ArrayList<>();
        JSONArray arr = prefs == null ? null : prefs.optJSONArray(KEY);
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String slug = arr.optString(i, "");
            // Blank slugs and repeats are skipped, and at most MAX are read. Stored data with
            // duplicates or extras comes back clean.
            if (!slug.isEmpty() && !out.contains(slug) && out.size() < MAX) out.add(slug);
        }
        return out;
    }

    static boolean has(JSONObject prefs, String slug) {
        return ranking(prefs).contains(slug);
    }

    /**
     * Add the sport at the TOP (most preferred) or remove it if already ranked. Mutates
     * {@code prefs} in place.
     */
    static void toggle(JSONObject prefs, String slug) {
        // A null prefs or a blank slug leaves prefs unchanged.
        if (prefs == null || slug == null || slug.isEmpty()) return;
        List<String> r = ranking(prefs);
        // remove() returning false means the slug was unranked. It then goes first, and the
        // lowest-ranked entries fall off past MAX.
        if (!r.remove(slug)) {
            r.add(0, slug);
            while (r.size() > MAX) r.remove(r.size() - 1);
        }
        try {
            // An empty ranking drops the key rather than storing an empty array. Either way
            // ranking() reads it back as empty.
            if (r.isEmpty()) prefs.remove(KEY);
            else prefs.put(KEY, new JSONArray(r));
        } catch (JSONException ignored) {}
    }

    /**
     * First ranked sport among the given candidates that passes {@code test}. Null when the user
     * ranked nothing or no ranked candidate passes.
     */
    static String best(JSONObject prefs, List<String> candidates, Predicate<String> test) {
        // Ranking order decides, not the order of candidates.
        for (String slug : ranking(prefs)) {
            if (candidates.contains(slug) && test.test(slug)) return slug;
        }
        return null;
    }

    /** Items stably reordered so ranked sports lead, in preference order; the rest keep their
     *  natural order. */
    static <T> List<T> ordered(JSONObject prefs, List<T> items, Function<T, String> slugOf) {
        List<String> r = ranking(prefs);
        List<T> out = new ArrayList<>(items);
        // List.sort is stable, and unranked pairs compare equal, so unranked items keep their
        // input order after all ranked ones.
        out.sort((a, b) -> {
            int ia = r.indexOf(slugOf.apply(a)), ib = r.indexOf(slugOf.apply(b));
            if (ia < 0 && ib < 0) return 0;
            if (ia < 0) return 1;
            if (ib < 0) return -1;
            return Integer.compare(ia, ib);
        });
        return out;
    }
}

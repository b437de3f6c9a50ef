package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Recommended titles from one profile's watch history. Each watch adds its weight, progress times
 * a recency that halves every 30 days, to its category (per kind) and to each of its genres (shared
 * by movies and series). Offered titles score by those weights, raised for recent years and good
 * ratings; titles already watched and titles matching nothing are never recommended.
 */
final class Recommendations<T> {
    /** Titles returned per kind; Home's poster rails show up to 20. */
    private static final int LIMIT = 20;
    private static final double HALF_LIFE_SECONDS = 30 * 24 * 60 * 60;

    private static final class Offer<T> {
        final T item; final double score;
        Offer(T item, double score) { this.item = item; this.score = score; }
    }

    private final int currentYear;
    private final long nowSeconds;
    /** kind|category → weight. */
    private final Map<String, Double> categories = new HashMap<>();
    /** lower-cased genre → weight. */
    private final Map<String, Double> genres = new HashMap<>();
    /** kind|id and kind|lower-cased title of every watched title. */
    private final Set<String> seen = new HashSet<>();
    /** kind → lower-cased title → its best offer, so a title listed twice is offered once. */
    private final Map<String, Map<String, Offer<T>>> offers = new HashMap<>();

    Recommendations(int currentYear, long nowSeconds) {
        this.currentYear = currentYear;
        this.nowSeconds = nowSeconds;
    }

    /** True once some watch has given a category or genre to match against. */
    boolean enough() { return !categories.isEmpty() || !genres.isEmpty(); }

    /** progress is 0 to 1 (clamped); an empty id or title is not remembered as watched. */
    void watched(String kind, String id, String title, String category, String genre, double progress, long whenSeconds) {
        if (!id.isEmpty()) seen.add(kind + "|" + id);
        if (!title.isEmpty()) seen.add(kind + "|" + title.toLowerCase(Locale.ROOT));
        double weight = Math.max(0, Math.min(1, progress))
                * Math.pow(.5, Math.max(0, nowSeconds - whenSeconds) / HALF_LIFE_SECONDS);
        if (weight <= 0) return;
        if (!category.isEmpty()) categories.merge(kind + "|" + category, weight, Double::sum);
        for (String name : split(genre)) genres.merge(name, weight, Double::sum);
    }

    /** The kind's categories by weight, heaviest first, at most max of them. */
    List<String> favouriteCategories(String kind, int max) {
        List<Map.Entry<String, Double>> ranked = new ArrayList<>();
        for (Map.Entry<String, Double> entry : categories.entrySet())
            if (entry.getKey().startsWith(kind + "|")) ranked.add(entry);
        Collections.sort(ranked, (a, b) -> Double.compare(b.getValue(), a.getValue()));
        List<String> out = new ArrayList<>();
        for (int index = 0; index < ranked.size() && index < max; index++)
            out.add(ranked.get(index).getKey().substring(kind.length() + 1));
        return out;
    }

    /**
     * The score is the category's weight plus the genres' weights, times 1 + rating/10 (an unknown
     * rating counts as 5), times up to 1.5 for a title from this year, falling by .1 a year.
     * genre, year and rating may be null.
     */
    void offer(String kind, String id, T item, String title, String category, String genre, String year, String rating) {
        String name = title.toLowerCase(Locale.ROOT);
        if (seen.contains(kind + "|" + id) || seen.contains(kind + "|" + name)) return;
        double match = categories.getOrDefault(kind + "|" + category, 0.0);
        for (String value : split(genre)) match += genres.getOrDefault(value, 0.0);
        if (match <= 0) return;
        double quality = VodDiscover.rating(rating), age = currentYear - VodDiscover.year(year);
        double score = match * (1 + (quality > 0 ? quality : 5) / 10) * (1 + Math.max(0, Math.min(5, 5 - age)) / 10);
        Map<String, Offer<T>> kindOffers = offers.computeIfAbsent(kind, ignored -> new LinkedHashMap<>());
        Offer<T> before = kindOffers.get(name);
        if (before == null || before.score < score) kindOffers.put(name, new Offer<>(item, score));
    }

    /** Up to LIMIT offered titles of the kind, best first; equal scores keep their offer order. */
    List<T> best(String kind) {
        List<Offer<T>> ranked = new ArrayList<>(offers.getOrDefault(kind, Collections.emptyMap()).values());
        Collections.sort(ranked, (a, b) -> Double.compare(b.score, a.score));
        List<T> out = new ArrayList<>();
        for (int index = 0; index < ranked.size() && index < LIMIT; index++) out.add(ranked.get(index).item);
        return out;
    }

    /** Genres split on commas, slashes, ampersands and bars, trimmed and lower-cased. */
    private static List<String> split(String genre) {
        List<String> out = new ArrayList<>();
        if (genre != null) for (String part : genre.split("[,/&|]"))
            if (!part.trim().isEmpty()) out.add(part.trim().toLowerCase(Locale.ROOT));
        return out;
    }
}

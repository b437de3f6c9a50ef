package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Builds the Movies and Shows discover rows from one library snapshot: Recently added, New
 * releases and Top rated, then one category:<name> row per category. Titles go into saved files,
 * so they are plain text.
 */
final class VodDiscover<T> {
    /** Items kept in each row; a category row loads the rest of its category when shown. */
    private static final int ROW_ITEMS = 20;
    /** New releases are from this year and the one before. */
    private static final int NEW_YEARS = 1;
    /** Top rated takes ratings from this up. */
    private static final double TOP_RATING = 7.5;

    /** One row: its id, its title, and its items in order. */
    static final class Row<T> {
        final String id, title; final List<T> items;
        Row(String id, String title, List<T> items) { this.id = id; this.title = title; this.items = items; }
    }

    private static final class Added<T> {
        final T item; final int year; final double rating; final long added; final boolean poster;
        Added(T item, int year, double rating, long added, boolean poster) {
            this.item = item; this.year = year; this.rating = rating; this.added = added; this.poster = poster;
        }
        /** Newest and best rated first, the same order as the saved category files: year*100 + rating*10. */
        double newness() { return year * 100 + rating * 10; }
    }

    private final int currentYear;
    private final Map<String, List<Added<T>>> all = new HashMap<>();
    /** kind → category → its items, categories sorted without regard to case. */
    private final Map<String, TreeMap<String, List<Added<T>>>> groups = new HashMap<>();

    VodDiscover(int currentYear) { this.currentYear = currentYear; }

    /** year and rating may be null; added is epoch seconds, 0 when unknown. */
    void add(String kind, T item, String category, String year, String rating, long added, boolean hasPoster) {
        Added<T> value = new Added<>(item, year(year), rating(rating), added, hasPoster);
        all.computeIfAbsent(kind, ignored -> new ArrayList<>()).add(value);
        groups.computeIfAbsent(kind, ignored -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder())))
                .computeIfAbsent(category, ignored -> new ArrayList<>()).add(value);
    }

    /**
     * The featured rows take only titles with a poster; a row with nothing in it is left out.
     * Category rows take titles with or without a poster, in the order of the saved category
     * file, so expanding one appends the rest after what it shows.
     */
    List<Row<T>> rows(String kind) {
        List<Row<T>> out = new ArrayList<>(); List<Added<T>> items = all.getOrDefault(kind, Collections.emptyList());
        featured(out, "recent", "Recently added", items, value -> value.added > 0,
                (a, b) -> Long.compare(b.added, a.added));
        featured(out, "new", "New releases", items, value -> value.year >= currentYear - NEW_YEARS,
                (a, b) -> Double.compare(b.newness(), a.newness()));
        featured(out, "top", "Top rated", items, value -> value.rating >= TOP_RATING,
                (a, b) -> Double.compare(b.rating, a.rating));
        for (Map.Entry<String, List<Added<T>>> group : groups.getOrDefault(kind, new TreeMap<>()).entrySet()) {
            List<Added<T>> values = new ArrayList<>(group.getValue());
            Collections.sort(values, (a, b) -> Double.compare(b.newness(), a.newness()));
            out.add(row("category:" + group.getKey(), group.getKey(), values));
        }
        return out;
    }

    /** Category names of the kind, sorted without regard to case. */
    List<String> categories(String kind) {
        return new ArrayList<>(groups.getOrDefault(kind, new TreeMap<>()).keySet());
    }

    /**
     * A row's place in the layout order: its first index there, and for an unlisted row a place
     * after every listed one.
     */
    static int place(Map<String, Integer> order, String id) {
        Integer at = order.get(id);
        return at == null ? Integer.MAX_VALUE : at;
    }

    /** The year from the first four characters, 0 outside 1900 to 2100 or when unreadable. */
    static int year(String raw) {
        if (raw == null || raw.length() < 4) return 0;
        try { int parsed = Integer.parseInt(raw.substring(0, 4)); return parsed >= 1900 && parsed <= 2100 ? parsed : 0; }
        catch (NumberFormatException ignored) { return 0; }
    }

    /** The rating, 0 outside (0, 10] or when unreadable. */
    static double rating(String raw) {
        if (raw == null || raw.trim().isEmpty()) return 0;
        try { double parsed = Double.parseDouble(raw.trim()); return parsed > 0 && parsed <= 10 ? parsed : 0; }
        catch (NumberFormatException ignored) { return 0; }
    }

    private void featured(List<Row<T>> out, String id, String title, List<Added<T>> items,
                          Predicate<Added<T>> wanted, Comparator<Added<T>> order) {
        List<Added<T>> chosen = new ArrayList<>();
        for (Added<T> value : items) if (value.poster && wanted.test(value)) chosen.add(value);
        Collections.sort(chosen, order);
        if (!chosen.isEmpty()) out.add(row(id, title, chosen));
    }

    private static <T> Row<T> row(String id, String title, List<Added<T>> values) {
        List<T> items = new ArrayList<>();
        for (int index = 0; index < values.size() && index < ROW_ITEMS; index++) items.add(values.get(index).item);
        return new Row<>(id, title, items);
    }
}

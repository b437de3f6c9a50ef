package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Ordering preferred items ahead of the rest without discarding anything.
 *
 * <p>The original order is kept within each group, and nothing is removed.
 */
final class DecoderOrder {

    private DecoderOrder() {
    }

    /**
     * A stable split into a new list; the input is not changed. For example, [a, B, c, D] with
     * capitals preferred gives [B, D, a, c].
     */
    static <T> List<T> preferFirst(List<T> items, Predicate<T> preferred) {
        ArrayList<T> first = new ArrayList<>();
        ArrayList<T> rest = new ArrayList<>();
        for (T item : items) {
            (preferred.test(item) ? first : rest).add(item);
        }
        first.addAll(rest);
        return first;
    }
}

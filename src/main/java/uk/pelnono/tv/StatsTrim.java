package uk.pelnono.tv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Drops stats rows to make room. */
final class StatsTrim {

    private StatsTrim() {}

    /** The displayed rows left after dropping at most {@code keep} rows of {@code removed};
     *  an empty remainder keeps everything. */
    static List<String[]> remaining(List<String[]> displayed, Collection<String[]> removed,
                                    int keep) {
        // Rows are matched by reference, not by content.
        Set<String[]> shed = Collections.newSetFromMap(new IdentityHashMap<>());
        // Takes the first keep rows in removed's iteration order. A keep of 0 or less sheds
        // nothing.
        for (String[] row : removed) {
            if (shed.size() >= keep) break;
            shed.add(row);
        }
        List<String[]> kept = new ArrayList<>();
        for (String[] row : displayed) if (!shed.contains(row)) kept.add(row);
        // A fresh copy when everything would go, so the caller never gets an empty list back.
        return kept.isEmpty() ? new ArrayList<>(displayed) : kept;
    }
}

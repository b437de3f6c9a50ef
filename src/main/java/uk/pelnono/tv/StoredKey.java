/*
 * Tests, as a Predicate, whether a String is a key of one HashMap captured at construction.
 */
package uk.pelnono.tv;

import java.util.HashMap;
import java.util.function.Predicate;

public final class StoredKey implements Predicate {
    public final HashMap stored;

    public StoredKey(HashMap stored) {
        this.stored = stored;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Uses containsKey, so a key mapped to null still counts. HashMap also allows a null key,
        // so a null argument is checked like any other.
        return this.stored.containsKey((String) obj);
    }
}

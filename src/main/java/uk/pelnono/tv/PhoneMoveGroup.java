/*
 * Binds a group name and an int to StandaloneActivity.phoneMoveGroup, so that the move call can be
 * supplied as a Predicate over MyGroups values.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against a captured string and int, handed in that order to
 * phoneMoveGroup.
 */
public final class PhoneMoveGroup implements Predicate {
    public final String name;
    /**
     * Passed through unchanged; this class does no sign or range check on it.
     */
    public final int delta;

    public PhoneMoveGroup(String name, int delta) {
        this.name = name;
        this.delta = delta;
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
        // Input that is neither a MyGroups nor null fails the cast with ClassCastException.
        return StandaloneActivity.phoneMoveGroup(this.name, this.delta, (MyGroups) obj);
    }
}

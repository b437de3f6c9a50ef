/*
 * Holds one group name and adapts StandaloneActivity.phoneDeleteGroup to the Predicate interface.
 * The and, or and negate methods only defer to the interface defaults.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against one captured string via the static phoneDeleteGroup
 * method.
 */
public final class PhoneDeleteGroup implements Predicate {
    public final String name;

    public PhoneDeleteGroup(String name) {
        this.name = name;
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
        // A non-MyGroups argument throws ClassCastException before the static method is reached.
        return StandaloneActivity.phoneDeleteGroup(this.name, (MyGroups) obj);
    }
}

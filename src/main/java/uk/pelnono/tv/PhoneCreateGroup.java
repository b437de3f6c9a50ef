package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against one captured string; the decision lives entirely in the static
 * phoneCreateGroup method.
 */
public final class PhoneCreateGroup implements Predicate {
    public final String name;

    public PhoneCreateGroup(String name) {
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
        // Non-MyGroups input throws ClassCastException rather than returning false.
        return StandaloneActivity.phoneCreateGroup(this.name, (MyGroups) obj);
    }
}

package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against two captured strings, passed in constructor order to the static
 * phoneRenameGroup method.
 */
public final class PhoneRenameGroup implements Predicate {
    public final String from;
    public final String to;

    public PhoneRenameGroup(String from, String to) {
        this.from = from;
        this.to = to;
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
        return StandaloneActivity.phoneRenameGroup(this.from, this.to, (MyGroups) obj);
    }
}

package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Filter over MyGroups entries using a fixed string and int; each test defers to the static
 * _lambda$groupsPane$229 method.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda520 implements Predicate {
    public final String f$0;
    public final int f$1;

    public StandaloneActivity$$ExternalSyntheticLambda520(String str, int i) {
        this.f$0 = str;
        this.f$1 = i;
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
        // Any element that is not MyGroups throws ClassCastException.
        return StandaloneActivity._lambda$groupsPane$229(this.f$0, this.f$1, (MyGroups) obj);
    }
}

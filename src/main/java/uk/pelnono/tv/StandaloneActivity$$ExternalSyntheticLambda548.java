package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against two captured strings, passed in constructor order to the static
 * _lambda$companionGroup$105 method.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda548 implements Predicate {
    public final String f$0;
    public final String f$1;

    public StandaloneActivity$$ExternalSyntheticLambda548(String str, String str2) {
        this.f$0 = str;
        this.f$1 = str2;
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
        return StandaloneActivity._lambda$companionGroup$105(this.f$0, this.f$1, (MyGroups) obj);
    }
}

package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against two captured strings through the static _lambda$groupPane$236
 * method.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda575 implements Predicate {
    public final String f$0;
    public final String f$1;

    public StandaloneActivity$$ExternalSyntheticLambda575(String str, String str2) {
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
        // Argument order matches constructor order; non-MyGroups input throws ClassCastException
        // before the test runs.
        return StandaloneActivity._lambda$groupPane$236(this.f$0, this.f$1, (MyGroups) obj);
    }
}

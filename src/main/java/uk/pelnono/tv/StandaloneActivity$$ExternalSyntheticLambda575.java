package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against two captured strings through the static _lambda$groupPane$236
 * method.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda575 implements Predicate {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ String f$1;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda575(String str, String str2) {
        this.f$0 = str;
        this.f$1 = str2;
    }

    public /* synthetic */ Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public /* synthetic */ Predicate negate() {
        return Predicate.super.negate();
    }

    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Argument order matches constructor order; non-MyGroups input throws ClassCastException
        // before the test runs.
        return StandaloneActivity._lambda$groupPane$236(this.f$0, this.f$1, (MyGroups) obj);
    }
}

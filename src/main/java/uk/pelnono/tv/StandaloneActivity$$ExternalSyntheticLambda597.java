package uk.pelnono.tv;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Tests strings against one captured set via the static _lambda$savedVodItems$175 method.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda597 implements Predicate {
    public final /* synthetic */ Set f$0;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda597(Set set) {
        this.f$0 = set;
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
        // The set is held by reference, so later changes to it reach subsequent tests.
        return StandaloneActivity._lambda$savedVodItems$175(this.f$0, (String) obj);
    }
}

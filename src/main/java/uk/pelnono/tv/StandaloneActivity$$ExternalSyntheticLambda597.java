package uk.pelnono.tv;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Tests strings against one captured set via the static _lambda$savedVodItems$175 method.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda597 implements Predicate {
    public final Set f$0;

    public StandaloneActivity$$ExternalSyntheticLambda597(Set set) {
        this.f$0 = set;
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
        // The set is held by reference, so later changes to it reach subsequent tests.
        return StandaloneActivity._lambda$savedVodItems$175(this.f$0, (String) obj);
    }
}

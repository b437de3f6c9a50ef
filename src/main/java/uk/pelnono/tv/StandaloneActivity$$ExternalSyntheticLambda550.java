package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against a captured string and int, handed in that order to
 * _lambda$companionGroup$107.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda550 implements Predicate {
    public final String f$0;
    public final int f$1;

    public StandaloneActivity$$ExternalSyntheticLambda550(String str, int i) {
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
        // Non-MyGroups input throws ClassCastException rather than returning false.
        return StandaloneActivity._lambda$companionGroup$107(this.f$0, this.f$1, (MyGroups) obj);
    }
}

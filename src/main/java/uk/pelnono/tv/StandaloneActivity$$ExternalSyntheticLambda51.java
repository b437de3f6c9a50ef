package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Filter over MyGroups entries using two strings fixed at construction; the result is whatever the
 * static test returns.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda51 implements Predicate {
    public final String f$0;
    public final String f$1;

    public StandaloneActivity$$ExternalSyntheticLambda51(String str, String str2) {
        this.f$0 = str;
        this.f$1 = str2;
    }

    /**
     * Combinators return new predicates; this one is unchanged.
     */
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
        return StandaloneActivity._lambda$channelOptions$261(this.f$0, this.f$1, (MyGroups) obj);
    }
}

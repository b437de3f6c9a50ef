package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against two captured strings through the static
 * _lambda$companionGroup$108 method.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda551 implements Predicate {
    public final String f$0;
    public final String f$1;

    public StandaloneActivity$$ExternalSyntheticLambda551(String str, String str2) {
        this.f$0 = str;
        this.f$1 = str2;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    /**
     * and, negate and or return new combined predicates; the captured strings stay fixed.
     */
    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        return StandaloneActivity._lambda$companionGroup$108(this.f$0, this.f$1, (MyGroups) obj);
    }
}

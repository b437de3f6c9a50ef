package uk.pelnono.tv;

import java.util.List;
import java.util.function.Predicate;

/**
 * Tests MyGroups entries against a string, a list, a second string and an int, all fixed at
 * construction.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda552 implements Predicate {
    public final String f$0;
    public final List f$1;
    public final String f$2;
    public final int f$3;

    public StandaloneActivity$$ExternalSyntheticLambda552(String str, List list, String str2, int i) {
        this.f$0 = str;
        this.f$1 = list;
        this.f$2 = str2;
        this.f$3 = i;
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
        // The list is held by reference, so later changes to it are seen by subsequent tests.
        return StandaloneActivity._lambda$companionGroup$109(this.f$0, this.f$1, this.f$2, this.f$3, (MyGroups) obj);
    }
}

package uk.pelnono.tv;

import java.util.HashMap;
import java.util.function.Predicate;

/**
 * Tests whether a string is a key of the captured map; a key mapped to null still counts.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda34 implements Predicate {
    public final /* synthetic */ HashMap f$0;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda34(HashMap hashMap) {
        this.f$0 = hashMap;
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
        // A non-String input throws ClassCastException.
        return this.f$0.containsKey((String) obj);
    }
}

package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against one captured string via the static _lambda$companionGroup$106
 * method.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda549 implements Predicate {
    public final /* synthetic */ String f$0;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda549(String str) {
        this.f$0 = str;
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
        // Null passes the cast; other non-MyGroups values throw ClassCastException.
        return StandaloneActivity._lambda$companionGroup$106(this.f$0, (MyGroups) obj);
    }
}

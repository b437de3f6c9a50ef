package uk.pelnono.tv;

import j$.util.function.Predicate$_CC;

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
        return Predicate$_CC.$default$and(this, predicate);
    }

    public /* synthetic */ Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public /* synthetic */ Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Null passes the cast; other non-MyGroups values throw ClassCastException.
        return StandaloneActivity._lambda$companionGroup$106(this.f$0, (MyGroups) obj);
    }
}

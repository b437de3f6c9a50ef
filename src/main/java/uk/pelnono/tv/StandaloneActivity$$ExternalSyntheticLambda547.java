package uk.pelnono.tv;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against one captured string; the decision lives entirely in the static
 * _lambda$companionGroup$104 method.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda547 implements Predicate {
    public final /* synthetic */ String f$0;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda547(String str) {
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
        // Non-MyGroups input throws ClassCastException rather than returning false.
        return StandaloneActivity._lambda$companionGroup$104(this.f$0, (MyGroups) obj);
    }
}

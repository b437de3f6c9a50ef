package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against a captured string and int, handed in that order to
 * _lambda$companionGroup$107.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda550 implements Predicate {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda550(String str, int i) {
        this.f$0 = str;
        this.f$1 = i;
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
        // Non-MyGroups input throws ClassCastException rather than returning false.
        return StandaloneActivity._lambda$companionGroup$107(this.f$0, this.f$1, (MyGroups) obj);
    }
}

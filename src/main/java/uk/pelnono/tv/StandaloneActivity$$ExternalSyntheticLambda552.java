package uk.pelnono.tv;

import java.util.List;
import java.util.function.Predicate;

/**
 * Tests MyGroups entries against a string, a list, a second string and an int, all fixed at
 * construction.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda552 implements Predicate {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda552(String str, List list, String str2, int i) {
        this.f$0 = str;
        this.f$1 = list;
        this.f$2 = str2;
        this.f$3 = i;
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
        // The list is held by reference, so later changes to it are seen by subsequent tests.
        return StandaloneActivity._lambda$companionGroup$109(this.f$0, this.f$1, this.f$2, this.f$3, (MyGroups) obj);
    }
}

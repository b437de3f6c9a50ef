package uk.pelnono.tv;

import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Tests JSON objects against one captured set via the static _lambda$refreshGroupsElsewhere$253
 * method.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda594 implements Predicate {
    public final Set f$0;

    public StandaloneActivity$$ExternalSyntheticLambda594(Set set) {
        this.f$0 = set;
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
        // The set is held by reference, so entries added later reach subsequent tests.
        return StandaloneActivity._lambda$refreshGroupsElsewhere$253(this.f$0, (JSONObject) obj);
    }
}

package uk.pelnono.tv;

import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Tests MyGroups entries against two captured strings and a JSON object via the static
 * _lambda$myGroupChoices$210 method.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda593 implements Predicate {
    public final String f$0;
    public final String f$1;
    public final JSONObject f$2;

    public StandaloneActivity$$ExternalSyntheticLambda593(String str, String str2, JSONObject jSONObject) {
        this.f$0 = str;
        this.f$1 = str2;
        this.f$2 = jSONObject;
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
        // The same JSON object instance reaches every test call.
        return StandaloneActivity._lambda$myGroupChoices$210(this.f$0, this.f$1, this.f$2, (MyGroups) obj);
    }
}

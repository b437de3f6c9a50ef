package uk.pelnono.tv;

import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Tests MyGroups entries against two captured strings and a JSON object via the static
 * _lambda$myGroupChoices$210 method.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda593 implements Predicate {
    public final /* synthetic */ String f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ JSONObject f$2;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda593(String str, String str2, JSONObject jSONObject) {
        this.f$0 = str;
        this.f$1 = str2;
        this.f$2 = jSONObject;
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
        // The same JSON object instance reaches every test call.
        return StandaloneActivity._lambda$myGroupChoices$210(this.f$0, this.f$1, this.f$2, (MyGroups) obj);
    }
}

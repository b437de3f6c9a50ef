package uk.pelnono.tv;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Hands each accepted string, with a captured activity, JSON object and map, to a static handler.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda385 implements Consumer {
    public final StandaloneActivity f$0;
    public final JSONObject f$1;
    public final Map f$2;

    public StandaloneActivity$$ExternalSyntheticLambda385(StandaloneActivity standaloneActivity, JSONObject jSONObject, Map map) {
        this.f$0 = standaloneActivity;
        this.f$1 = jSONObject;
        this.f$2 = map;
    }

    @Override
    public final void accept(Object obj) {
        // The same JSON object and map instances are passed on every call.
        StandaloneActivity.settingsButtonAssign(this.f$0, this.f$1, this.f$2, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

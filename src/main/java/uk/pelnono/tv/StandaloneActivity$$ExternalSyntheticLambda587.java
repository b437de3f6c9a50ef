package uk.pelnono.tv;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Hands each received JSON object, with one int fixed at construction, to a static handler.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda587 implements Consumer {
    public final int f$0;

    public StandaloneActivity$$ExternalSyntheticLambda587(int i) {
        this.f$0 = i;
    }

    @Override
    public final void accept(Object obj) {
        StandaloneActivity._lambda$setScreenConnections$307(this.f$0, (JSONObject) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

package uk.pelnono.tv;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Applies one boolean, fixed at construction, to every JSON object it receives via a static
 * handler.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda538 implements Consumer {
    public final boolean f$0;

    public StandaloneActivity$$ExternalSyntheticLambda538(boolean z) {
        this.f$0 = z;
    }

    @Override
    public final void accept(Object obj) {
        StandaloneActivity._lambda$setScreensUse$306(this.f$0, (JSONObject) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

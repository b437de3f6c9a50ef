package uk.pelnono.tv;

import java.util.function.Consumer;

/**
 * Forwards each accepted string to a static handler together with the captured activity, a fixed
 * string and a further consumer.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda411 implements Consumer {
    public final StandaloneActivity f$0;
    public final String f$1;
    public final Consumer f$2;

    public StandaloneActivity$$ExternalSyntheticLambda411(StandaloneActivity standaloneActivity, String str, Consumer consumer) {
        this.f$0 = standaloneActivity;
        this.f$1 = str;
        this.f$2 = consumer;
    }

    @Override
    public final void accept(Object obj) {
        // The inner consumer is passed along, not called here.
        StandaloneActivity.settingsPinCheck(this.f$0, this.f$1, this.f$2, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

package uk.pelnono.tv;

import java.util.function.Consumer;

/**
 * Each accepted string goes to one static handler, paired with the activity fixed at construction.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda42 implements Consumer {
    public final StandaloneActivity f$0;

    public StandaloneActivity$$ExternalSyntheticLambda42(StandaloneActivity standaloneActivity) {
        this.f$0 = standaloneActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Non-String input throws ClassCastException.
        StandaloneActivity.settingsPinSet(this.f$0, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

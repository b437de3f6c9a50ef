package uk.pelnono.tv;

import java.util.function.Consumer;

/**
 * Sends each accepted string to a static handler along with the activity captured at construction.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda378 implements Consumer {
    public final StandaloneActivity f$0;

    public StandaloneActivity$$ExternalSyntheticLambda378(StandaloneActivity standaloneActivity) {
        this.f$0 = standaloneActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Non-String input throws ClassCastException.
        StandaloneActivity.settingsGroupCreate(this.f$0, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

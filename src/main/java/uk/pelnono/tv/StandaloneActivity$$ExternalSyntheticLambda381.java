package uk.pelnono.tv;

import java.util.function.Consumer;

/**
 * Forwards each accepted string, with the activity captured at construction, to a static handler.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda381 implements Consumer {
    public final StandaloneActivity f$0;

    public StandaloneActivity$$ExternalSyntheticLambda381(StandaloneActivity standaloneActivity) {
        this.f$0 = standaloneActivity;
    }

    @Override
    public final void accept(Object obj) {
        // A non-String argument fails with ClassCastException.
        StandaloneActivity.settingsUpdateSkip(this.f$0, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

package uk.pelnono.tv;

import java.util.function.Consumer;

/**
 * Pairs each accepted string with a captured activity and a fixed string before calling a static
 * handler.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda44 implements Consumer {
    public final StandaloneActivity f$0;
    public final String f$1;

    public StandaloneActivity$$ExternalSyntheticLambda44(StandaloneActivity standaloneActivity, String str) {
        this.f$0 = standaloneActivity;
        this.f$1 = str;
    }

    @Override
    public final void accept(Object obj) {
        // The fixed string comes before the accepted one.
        StandaloneActivity.settingsListAdd(this.f$0, this.f$1, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

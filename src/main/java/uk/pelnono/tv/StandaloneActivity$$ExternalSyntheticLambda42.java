package uk.pelnono.tv;

import java.util.function.Consumer;

/**
 * Each accepted string goes to one static handler, paired with the activity fixed at construction.
 */
public final /* synthetic */ class StandaloneActivity$$ExternalSyntheticLambda42 implements Consumer {
    public final /* synthetic */ StandaloneActivity f$0;

    public /* synthetic */ StandaloneActivity$$ExternalSyntheticLambda42(StandaloneActivity standaloneActivity) {
        this.f$0 = standaloneActivity;
    }

    @Override
    public final void accept(Object obj) {
        // Non-String input throws ClassCastException.
        StandaloneActivity.settingsPinSet(this.f$0, (String) obj);
    }

    public /* synthetic */ Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

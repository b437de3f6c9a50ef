package uk.pelnono.tv;

import java.util.function.Consumer;

/**
 * Binds the activity and a fixed string so each accepted string reaches the same static handler.
 */
public final class StandaloneActivity$$ExternalSyntheticLambda35 implements Consumer {
    public final StandaloneActivity f$0;
    public final String f$1;

    public StandaloneActivity$$ExternalSyntheticLambda35(StandaloneActivity standaloneActivity, String str) {
        this.f$0 = standaloneActivity;
        this.f$1 = str;
    }

    @Override
    public final void accept(Object obj) {
        // Argument order is the activity, then the fixed string, then the accepted value.
        StandaloneActivity.settingsPutChosen(this.f$0, this.f$1, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

/*
 * Binds one activity to StandaloneActivity.settingsUpdateSkip so it can be passed as a Consumer.
 * Each accepted String is forwarded together with that activity.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

public final class ReleaseSkipper implements Consumer {
    public final StandaloneActivity app;

    public ReleaseSkipper(StandaloneActivity app) {
        this.app = app;
    }

    @Override
    public final void accept(Object obj) {
        // Input other than a String or null throws ClassCastException.
        StandaloneActivity.settingsUpdateSkip(this.app, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

/*
 * Adapts StandaloneActivity.settingsPinSet to Consumer, pairing each accepted String with the
 * activity captured at construction.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

public final class PinSetter implements Consumer {
    public final StandaloneActivity app;

    public PinSetter(StandaloneActivity app) {
        this.app = app;
    }

    @Override
    public final void accept(Object obj) {
        // Non-String input throws ClassCastException.
        StandaloneActivity.settingsPinSet(this.app, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

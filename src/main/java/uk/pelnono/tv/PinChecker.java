/*
 * Adapts StandaloneActivity.settingsPinCheck to a Consumer. The activity, key and follow-up
 * Consumer are fixed at construction, and each accepted value is cast to String and passed as the
 * last argument.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

public final class PinChecker implements Consumer {
    public final StandaloneActivity app;
    public final String key;
    public final Consumer then;

    public PinChecker(StandaloneActivity app, String key, Consumer then) {
        this.app = app;
        this.key = key;
        this.then = then;
    }

    @Override
    public final void accept(Object obj) {
        StandaloneActivity.settingsPinCheck(this.app, this.key, this.then, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

/*
 * Binds an activity and a key to StandaloneActivity.settingsPutChosen. Each String passed to
 * accept is forwarded as the third argument of that call.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

public final class SettingSaver implements Consumer {
    public final StandaloneActivity app;
    public final String key;

    public SettingSaver(StandaloneActivity app, String key) {
        this.app = app;
        this.key = key;
    }

    @Override
    public final void accept(Object obj) {
        // Non-String input throws ClassCastException before the static method runs.
        StandaloneActivity.settingsPutChosen(this.app, this.key, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

/*
 * Binds an activity and a key to StandaloneActivity.settingsListAdd. Each accepted String becomes
 * one call of that method, with both captured values first.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

public final class WordListAdder implements Consumer {
    public final StandaloneActivity app;
    public final String key;

    public WordListAdder(StandaloneActivity app, String key) {
        this.app = app;
        this.key = key;
    }

    @Override
    public final void accept(Object obj) {
        // Non-String input throws ClassCastException.
        StandaloneActivity.settingsListAdd(this.app, this.key, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

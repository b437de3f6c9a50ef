/*
 * Wraps StandaloneActivity.settingsGroupCreate as a Consumer bound to one activity. Each accepted
 * String becomes one call, with that activity as the first argument.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

public final class GroupCreator implements Consumer {
    public final StandaloneActivity app;

    public GroupCreator(StandaloneActivity app) {
        this.app = app;
    }

    @Override
    public final void accept(Object obj) {
        // Input that is neither a String nor null throws ClassCastException.
        StandaloneActivity.settingsGroupCreate(this.app, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

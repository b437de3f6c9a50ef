/*
 * Adapts StandaloneActivity.settingsButtonAssign to a Consumer. The activity, target JSON object
 * and map are fixed at construction, and each accepted value supplies the last argument.
 */
package uk.pelnono.tv;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class ButtonAssigner implements Consumer {
    public final StandaloneActivity app;
    public final JSONObject target;
    public final Map values;

    public ButtonAssigner(StandaloneActivity app, JSONObject target, Map values) {
        this.app = app;
        this.target = target;
        this.values = values;
    }

    @Override
    public final void accept(Object obj) {
        // A value that is not a String fails the cast with a ClassCastException before the call.
        StandaloneActivity.settingsButtonAssign(this.app, this.target, this.values, (String) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

/*
 * Fixes a boolean flag and passes it with each accepted JSONObject to
 * StandaloneActivity.screensUseEdit, exposing that edit as a Consumer.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ScreensUseSetter implements Consumer {
    public final boolean on;

    public ScreensUseSetter(boolean on) {
        this.on = on;
    }

    @Override
    public final void accept(Object obj) {
        // Non-JSONObject input throws ClassCastException.
        StandaloneActivity.screensUseEdit(this.on, (JSONObject) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

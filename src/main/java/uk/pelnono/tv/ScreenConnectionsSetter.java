/*
 * Fixes an int count and applies StandaloneActivity.screenConnectionsEdit with it to each
 * JSONObject handed to accept, making the edit usable as a Consumer.
 */
package uk.pelnono.tv;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class ScreenConnectionsSetter implements Consumer {
    public final int count;

    public ScreenConnectionsSetter(int count) {
        this.count = count;
    }

    @Override
    public final void accept(Object obj) {
        // The count goes first and the accepted object second; a non-JSONObject throws
        // ClassCastException.
        StandaloneActivity.screenConnectionsEdit(this.count, (JSONObject) obj);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}

/*
 * Adapts a check on StandaloneActivity into a Predicate so it can be passed wherever one is
 * expected. The channel id is fixed at construction and read again on every test call.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Tests JSON objects against one captured string via the static channelIdMatch
 * method.
 */
public final class ChannelIdMatch implements Predicate {
    public final String channelId;

    public ChannelIdMatch(String channelId) {
        this.channelId = channelId;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object obj) {
        // Because the Predicate type is raw, any object can arrive here. Anything that is not a
        // JSONObject fails the cast with ClassCastException before channelIdMatch runs, while null
        // passes the cast unchanged.
        return StandaloneActivity.channelIdMatch(this.channelId, (JSONObject) obj);
    }
}

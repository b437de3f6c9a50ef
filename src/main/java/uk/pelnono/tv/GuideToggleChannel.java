/*
 * Packages the first three arguments of StandaloneActivity.guideToggleChannel so the call can run
 * as a Predicate. The group, the playlist id and the channel JSON are all fixed when the object is
 * built.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Tests MyGroups entries against two captured strings and a JSON object via the static
 * guideToggleChannel method.
 */
public final class GuideToggleChannel implements Predicate {
    public final String group;
    public final String playlistId;
    /**
     * Held by reference rather than copied, so changes made to this JSONObject after construction
     * are seen by later test calls.
     */
    public final JSONObject channel;

    public GuideToggleChannel(String group, String playlistId, JSONObject channel) {
        this.group = group;
        this.playlistId = playlistId;
        this.channel = channel;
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
        // Arguments keep constructor order, with the tested MyGroups appended last. The boolean
        // comes straight from guideToggleChannel.
        return StandaloneActivity.guideToggleChannel(this.group, this.playlistId, this.channel, (MyGroups) obj);
    }
}

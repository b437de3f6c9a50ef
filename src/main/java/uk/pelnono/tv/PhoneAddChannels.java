/*
 * Captures a group, a channel list, a playlist id and an int limit. It replays all four into
 * StandaloneActivity.phoneAddChannels each time a MyGroups value is tested, so that call can be
 * supplied as a Predicate.
 */
package uk.pelnono.tv;

import java.util.List;
import java.util.function.Predicate;

public final class PhoneAddChannels implements Predicate {
    public final String group;
    /**
     * Stored by reference, so the caller's later edits to the list are visible to every test call.
     */
    public final List channels;
    public final String playlistId;
    public final int limit;

    public PhoneAddChannels(String group, List channels, String playlistId, int limit) {
        this.group = group;
        this.channels = channels;
        this.playlistId = playlistId;
        this.limit = limit;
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
        // The tested object is cast to MyGroups and passed last; any other type throws
        // ClassCastException.
        return StandaloneActivity.phoneAddChannels(this.group, this.channels, this.playlistId, this.limit, (MyGroups) obj);
    }
}

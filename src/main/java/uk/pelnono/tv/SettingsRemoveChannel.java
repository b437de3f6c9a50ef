/*
 * Fixes a group name and a channel id at construction and hands both to
 * StandaloneActivity.settingsRemoveChannel, with the tested MyGroups value last. This lets that
 * call be supplied as a Predicate.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against two captured strings through the static settingsRemoveChannel
 * method.
 */
public final class SettingsRemoveChannel implements Predicate {
    public final String group;
    public final String channelId;

    public SettingsRemoveChannel(String group, String channelId) {
        this.group = group;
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
        // Objects that are neither MyGroups nor null throw ClassCastException instead of yielding
        // false; otherwise the result comes straight from settingsRemoveChannel.
        return StandaloneActivity.settingsRemoveChannel(this.group, this.channelId, (MyGroups) obj);
    }
}

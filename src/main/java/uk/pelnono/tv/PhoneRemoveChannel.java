/*
 * Stores a group name and a channel id and forwards them to StandaloneActivity.phoneRemoveChannel,
 * followed by the tested MyGroups value. This makes that call usable as a Predicate.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Tests MyGroups entries against two captured strings through the static
 * phoneRemoveChannel method.
 */
public final class PhoneRemoveChannel implements Predicate {
    public final String group;
    public final String channelId;

    public PhoneRemoveChannel(String group, String channelId) {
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
        // The result is whatever phoneRemoveChannel returns. A tested object that is not a
        // MyGroups throws ClassCastException instead of yielding false.
        return StandaloneActivity.phoneRemoveChannel(this.group, this.channelId, (MyGroups) obj);
    }
}

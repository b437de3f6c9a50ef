/*
 * Binds a group name and a channel id to StandaloneActivity.guideRemoveChannel and exposes that
 * call as a Predicate over MyGroups values. Each test passes both captured strings first and the
 * tested object last.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

public final class GuideRemoveChannel implements Predicate {
    public final String group;
    public final String channelId;

    public GuideRemoveChannel(String group, String channelId) {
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
        // A tested object that is not a MyGroups throws ClassCastException instead of yielding
        // false.
        return StandaloneActivity.guideRemoveChannel(this.group, this.channelId, (MyGroups) obj);
    }
}

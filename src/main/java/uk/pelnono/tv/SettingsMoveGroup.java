package uk.pelnono.tv;

import java.util.function.Predicate;

/**
 * Filter over MyGroups entries using a fixed string and int; each test defers to the static
 * settingsMoveGroup method.
 */
public final class SettingsMoveGroup implements Predicate {
    public final String group;
    public final int delta;

    public SettingsMoveGroup(String group, int delta) {
        this.group = group;
        this.delta = delta;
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
        // Any element that is not MyGroups throws ClassCastException.
        return StandaloneActivity.settingsMoveGroup(this.group, this.delta, (MyGroups) obj);
    }
}

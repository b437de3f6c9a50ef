/*
 * Turns StandaloneActivity.settingsStored into a Predicate over Strings, bound to the activity
 * given at construction.
 */
package uk.pelnono.tv;

import java.util.function.Predicate;

public final class StoredSetting implements Predicate {
    public final StandaloneActivity app;

    public StoredSetting(StandaloneActivity app) {
        this.app = app;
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
        // The cast rejects non-String input with ClassCastException. The boolean comes straight
        // from settingsStored.
        return StandaloneActivity.settingsStored(this.app, (String) obj);
    }
}

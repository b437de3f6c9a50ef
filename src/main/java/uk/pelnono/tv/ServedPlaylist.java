/*
 * Adapts StandaloneActivity.servedPlaylist into a Predicate over Strings, bound to one set
 * captured at construction.
 */
package uk.pelnono.tv;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Tests strings against one captured set via the static servedPlaylist method.
 */
public final class ServedPlaylist implements Predicate {
    /**
     * Kept by reference, so servedPlaylist receives the caller's own set on every test, including
     * any later changes to it.
     */
    public final Set playlistIds;

    public ServedPlaylist(Set playlistIds) {
        this.playlistIds = playlistIds;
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
        // Input that is neither a String nor null fails the cast with ClassCastException before
        // servedPlaylist runs.
        return StandaloneActivity.servedPlaylist(this.playlistIds, (String) obj);
    }
}

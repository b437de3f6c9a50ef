/*
 * Turns StandaloneActivity.heldChannel into a Predicate bound to one id set, so it can be passed
 * wherever a Predicate over JSONObject values is expected.
 */
package uk.pelnono.tv;

import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Tests JSON objects against one captured set via the static heldChannel
 * method.
 */
public final class HeldChannel implements Predicate {
    /**
     * Stored by reference, not copied, so heldChannel always receives the caller's live set,
     * including any later edits to it.
     */
    public final Set ids;

    public HeldChannel(Set ids) {
        this.ids = ids;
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
        // Input that is neither a JSONObject nor null throws ClassCastException.
        return StandaloneActivity.heldChannel(this.ids, (JSONObject) obj);
    }
}

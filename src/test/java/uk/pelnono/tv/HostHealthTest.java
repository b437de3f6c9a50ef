/*
 * Checks HostHealth's per-host failure counting: a set number of failures in a row blocks that
 * host for a set span counted from the failure that reached the limit, and ok or clear starts the
 * count again.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostHealthTest {

    @Test
    public void blocksAfterFailuresInARowUntilTheBlockLapses() {
        HostHealth health = new HostHealth(3, 1000);
        health.failed("a", 0);
        health.failed("a", 0);
        assertFalse(health.blocked("a", 0));
        health.failed("a", 10);
        // The third failure at 10 starts the 1000-long block, so it still holds at 1009 and has
        // lapsed at exactly 1010; host b keeps its own count.
        assertTrue(health.blocked("a", 1009));
        assertFalse(health.blocked("b", 1009));
        assertFalse(health.blocked("a", 1010));
        // After the lapse, one more failure blocks again.
        health.failed("a", 2000);
        assertTrue(health.blocked("a", 2500));
    }

    @Test
    public void successAndClearStartTheCountAgain() {
        HostHealth health = new HostHealth(2, 1000);
        health.failed("a", 0);
        // ok wipes the earlier failure, so the next one counts as the first of two.
        health.ok("a");
        health.failed("a", 0);
        assertFalse(health.blocked("a", 0));
        health.failed("a", 0);
        assertTrue(health.blocked("a", 0));
        health.clear();
        assertFalse(health.blocked("a", 0));
        health.failed("a", 0);
        assertFalse(health.blocked("a", 0));
    }
}

package uk.pelnono.tv;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-host failure counts for downloads. After the set number of network failures in a row, a
 * host is blocked for a while; once the block lapses one try is let through, and a further
 * failure blocks it again until a success resets it. Called from several threads.
 */
final class HostHealth {

    private final int failures;
    private final long blockMs;
    private final Map<String, Integer> count = new HashMap<>();
    private final Map<String, Long> until = new HashMap<>();

    HostHealth(int failures, long blockMs) {
        this.failures = failures;
        this.blockMs = blockMs;
    }

    synchronized boolean blocked(String host, long now) {
        Long end = until.get(host);
        return end != null && now < end;
    }

    synchronized void ok(String host) {
        count.remove(host);
        until.remove(host);
    }

    synchronized void failed(String host, long now) {
        Integer before = count.get(host);
        int n = before == null ? 1 : before + 1;
        count.put(host, n);
        if (n >= failures) until.put(host, now + blockMs);
    }

    /** Forgets every host, so all are tried again. */
    synchronized void clear() {
        count.clear();
        until.clear();
    }
}

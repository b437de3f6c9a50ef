/*
 * Wraps an okhttp Dns resolver and caches each host name's addresses for five minutes, measured by
 * an injectable clock, with at most 128 hosts kept at once.
 */
package uk.pelnono.tv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import okhttp3.Dns;

/** Bounded, short-lived resolver memory. */
final class DnsCache implements Dns {
    static final long TTL_MS = 5 * 60 * 1000L;
    private static final int MAX_HOSTS = 128;

    private final Dns resolver;
    private final LongSupplier clock;
    private final Map<String, Entry> hosts = new HashMap<>();

    DnsCache(Dns resolver, LongSupplier clock) {
        this.resolver = resolver;
        this.clock = clock;
    }

    DnsCache() {
        this(Dns.SYSTEM, System::currentTimeMillis);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long now = clock.getAsLong();
        synchronized (this) {
            Entry entry = hosts.get(hostname);
            if (entry != null && now < entry.expires) return entry.addresses;
        }
        List<InetAddress> addresses = resolver.lookup(hostname);
        synchronized (this) {
            // When full, expired entries are dropped first; if all 128 are still live the whole
            // map is cleared, leaving just the new entry.
            if (hosts.size() >= MAX_HOSTS) {
                hosts.values().removeIf(entry -> entry.expires <= now);
            }
            if (hosts.size() >= MAX_HOSTS) hosts.clear();
            hosts.put(hostname, new Entry(addresses, now + TTL_MS));
        }
        return addresses;
    }

    synchronized void forget(String hostname) {
        hosts.remove(hostname);
    }

    synchronized void clear() {
        hosts.clear();
    }

    /**
     * Resolves ahead of use to fill the cache; null or empty names and any lookup failure are
     * ignored.
     */
    void warm(String hostname) {
        if (hostname == null || hostname.isEmpty()) return;
        try {
            lookup(hostname);
        } catch (UnknownHostException | RuntimeException ignored) {
            // Warming is best effort.
        }
    }

    static final class Entry {
        final List<InetAddress> addresses;
        final long expires;

        Entry(List<InetAddress> addresses, long expires) {
            this.addresses = addresses;
            this.expires = expires;
        }
    }
}

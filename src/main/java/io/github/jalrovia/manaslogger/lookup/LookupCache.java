/*
 * Keeps each player's latest lookup filters and rows, keyed by UUID, for a fixed time-to-live; a
 * new put replaces the old entry. Expiry is checked only in get, which drops stale entries lazily.
 */
package io.github.jalrovia.manaslogger.lookup;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LookupCache {
    private final long ttlMs;
    public record Cached(Filters filters, List<LookupResult> rows, long writtenAt) {}
    private final Map<UUID, Cached> entries = new ConcurrentHashMap<>();

    public LookupCache(long ttlSeconds) { this.ttlMs = ttlSeconds * 1000L; }

    public void put(UUID player, Filters filters, List<LookupResult> rows) {
        entries.put(player, new Cached(filters, rows, System.currentTimeMillis()));
    }

    public Cached get(UUID player) {
        Cached c = entries.get(player);
        if (c == null) return null;
        // An entry expires only when it is strictly older than the TTL: with a 30-second TTL, an
        // entry read 30000 ms after it was written is still returned, and at 30001 ms it is not.
        if (System.currentTimeMillis() - c.writtenAt() > ttlMs) {
            // The two-argument remove deletes the entry only if the map still holds this same one,
            // so a newer put from another thread is kept.
            entries.remove(player, c);
            return null;
        }
        return c;
    }
}

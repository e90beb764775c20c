/*
 * Holds a previewed rollback or restore for one player; expired is true only once more than ttlMs
 * has passed since createdAt.
 */
package io.github.jalrovia.manaslogger.rollback;

import io.github.jalrovia.manaslogger.lookup.Filters;

import java.util.UUID;

/** A previewed rollback or restore awaiting confirmation. */
public record RollbackSession(UUID player, Kind kind, Filters filters, long createdAt) {
    public enum Kind { ROLLBACK, RESTORE }

    public boolean expired(long now, long ttlMs) {
        return now - createdAt > ttlMs;
    }
}

package io.github.jalrovia.manaslogger.rollback;

import io.github.jalrovia.manaslogger.lookup.Filters;

import java.util.UUID;

/** The last finished job of a player, replayable in the inverse direction by undo. */
public record UndoEntry(UUID player, RollbackSession.Kind kind, Filters filters, long createdAt) {
    public boolean expired(long now, long windowMs) {
        return now - createdAt > windowMs;
    }
}

package io.github.jalrovia.manaslogger.api;

import io.github.jalrovia.manaslogger.consumer.Row;
import io.github.jalrovia.manaslogger.lookup.Filters;
import io.github.jalrovia.manaslogger.lookup.LookupResult;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Public API surface for third-party mods that want to push custom events into the
 * ManasLogger pipeline or query existing history.
 *
 * Writes are dropped silently while the buffer is not available. If storage is
 * degraded, query methods return empty lists.
 *
 * USAGE: obtain via ManasLoggerAPIImpl.get().
 */
public interface ManasLoggerAPI {

    /** True iff the API can be used (storage initialized, buffer running). */
    boolean isAvailable();

    /** Run a lookup on the captured-event log, capped at maxResults. Blocking. */
    List<LookupResult> lookup(Filters filters, int maxResults);

    /** Cheap predicate: "was any block event logged at this position?" */
    boolean hasActivity(ServerLevel level, BlockPos pos);

    /** Enqueue a generic block-state-change event. Placements and bucket fills record
     *  the `after` state, every other action records the `before` state. */
    void logBlock(ServerPlayer actor, BlockPos pos, BlockState before, BlockState after, Action action);

    /** Enqueue a custom row directly. Escape hatch for mods that need fields the standard
     *  BlockRow does not carry. */
    void logCustom(Row row);

    /** Kick off a rollback against the filtered set of captured events. Call
     *  jobStatus(jobId) to track progress. */
    UUID rollback(ServerLevel level, Filters filters);

    /** Kick off a restore (re-apply rolled-back edits in the filter window). */
    UUID restore(ServerLevel level, Filters filters);

    /** Look up an active job. Returns Optional.empty when the UUID is not tracked. */
    Optional<RollbackJobStatus> jobStatus(UUID jobId);
}

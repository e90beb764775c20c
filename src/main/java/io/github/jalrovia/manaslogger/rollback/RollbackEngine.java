/*
 * Runs rollbacks and restores of logged actions: a confirmed session or an API request becomes a
 * query over logged rows, irreversible actions are dropped, and the rest become a RollbackJob
 * keyed by player or job id. A post-tick listener drains jobs chunk by chunk under a time budget
 * and chunk cap, applies each row through ReverseHandlers, then writes the rolled_back flag for
 * rows that succeeded. A finished job stores an undo entry for its key and messages the player if
 * online. Pending sessions, active jobs and undo entries live in concurrent maps shared by command
 * calls and the tick listener.
 */
package io.github.jalrovia.manaslogger.rollback;

import dev.architectury.event.events.common.TickEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.lookup.Filters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rollback/restore orchestration.
 *
 * Lifecycle:
 *   1. {@link #setPending(UUID, RollbackSession.Kind, Filters)} stores a session
 *      awaiting confirmation.
 *   2. {@link #startJob(MinecraftServer, RollbackSession)} collects rows, groups by
 *      chunk, and enqueues a job. The world-tick listener drains it.
 *   3. On completion: arms the {@link UndoEntry} and notifies the player.
 *
 * All DB mutation goes through {@code writerPool}.
 */
public class RollbackEngine {
    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.rollback");
    /**
     * The tick hook is bound to this one instance, so all job state must go through get().
     */
    private static final RollbackEngine INSTANCE = new RollbackEngine();
    public static RollbackEngine get() { return INSTANCE; }

    private final Map<UUID, RollbackSession> pending = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID for command jobs and by a random id for API jobs.
     */
    private final Map<UUID, RollbackJob> active = new ConcurrentHashMap<>();
    /**
     * One undo entry per key; a later completed job overwrites it.
     */
    private final Map<UUID, UndoEntry> lastByPlayer = new ConcurrentHashMap<>();

    /** Register a server-level tick listener. */
    public static void registerTickHook() {
        // This event fires for each server level every tick, so onLevelTick runs once per
        // dimension per tick with a fresh budget each time.
        TickEvent.SERVER_LEVEL_POST.register(INSTANCE::onLevelTick);
    }

    public Optional<RollbackJob> activeJob(UUID player) { return Optional.ofNullable(active.get(player)); }
    public Optional<RollbackSession> session(UUID player) { return Optional.ofNullable(pending.get(player)); }
    public Optional<UndoEntry> lastFor(UUID player) { return Optional.ofNullable(lastByPlayer.get(player)); }

    public RollbackSession setPending(UUID player, RollbackSession.Kind kind, Filters filters) {
        // Returns the session this one replaced, or null; the timestamp feeds expiry in
        // sweepExpired.
        return pending.put(player, new RollbackSession(player, kind, filters, System.currentTimeMillis()));
    }

    /**
     * Returns the removed session so the caller can start it, or null if none was waiting.
     */
    public RollbackSession clearPending(UUID player) { return pending.remove(player); }

    public void cancel(UUID player) {
        pending.remove(player);
        RollbackJob job = active.remove(player);
        // Once cancelled, hasMore is false, so a tick loop still holding this job pulls no more
        // chunks.
        if (job != null) job.cancel();
    }

    /** Drop anything queued for that player. */
    public void onPlayerQuit(UUID player) { cancel(player); }
    public void sweepExpired() {
        long now = System.currentTimeMillis();
        // Minutes become milliseconds in long arithmetic, e.g. 5 minutes gives 300000 ms.
        long ttlMs = ManasLoggerConfigs.get().Rollback.previewTtlMinutes * 60_000L;
        long undoMs = ManasLoggerConfigs.get().Rollback.undoWindowMinutes * 60_000L;
        pending.values().removeIf(s -> s.expired(now, ttlMs));
        lastByPlayer.values().removeIf(u -> u.expired(now, undoMs));
    }

    /** Build the job and stash it under the player's UUID. Caller ensures pending was consumed. */
    public RollbackJob startJob(MinecraftServer server, RollbackSession session) throws Exception {
        // ROLLBACK passes false and RESTORE passes true, the opposite of the flag flipRolledBack
        // writes after a row is applied.
        Filters scoped = session.filters().withRolledBack(session.kind() != RollbackSession.Kind.ROLLBACK);
        // If the query throws, it propagates before any job is registered.
        List<RollbackRow> rows = RollbackQuery.collect(ManasLogger.database(), scoped, ManasLoggerConfigs.get().Lookup.maxRows);
        // Filter out rows that aren't reversible from a reverse-handler standpoint.
        rows.removeIf(r -> !ReverseHandlers.reversible(r.action()));
        // Keeps the unscoped filters, so the undo entry armed on completion can be rescoped for
        // the inverse direction by startUndo.
        RollbackJob job = new RollbackJob(session.player(), session.kind(), session.filters(), rows);
        // Replaces any existing job for this player without cancelling it, so the tick loop stops
        // draining the old one.
        active.put(session.player(), job);
        return job;
    }

    /** Public API entry point: enqueue a job keyed by a fresh job id instead of a player. */
    public UUID startApiJob(MinecraftServer server, RollbackSession.Kind kind, Filters filters) throws Exception {
        Filters scoped = filters.withRolledBack(kind != RollbackSession.Kind.ROLLBACK);
        List<RollbackRow> rows = RollbackQuery.collect(ManasLogger.database(), scoped, ManasLoggerConfigs.get().Lookup.maxRows);
        rows.removeIf(r -> !ReverseHandlers.reversible(r.action()));
        UUID jobId = UUID.randomUUID();
        RollbackJob job = new RollbackJob(jobId, kind, filters, rows);
        active.put(jobId, job);
        return jobId;
    }

    public RollbackJob startUndo(MinecraftServer server, UndoEntry entry) throws Exception {
        // Undo of ROLLBACK is RESTORE; undo of RESTORE is ROLLBACK.
        RollbackSession.Kind inverse = entry.kind() == RollbackSession.Kind.ROLLBACK
                ? RollbackSession.Kind.RESTORE
                : RollbackSession.Kind.ROLLBACK;
        // Scoped for the inverse direction, e.g. undoing a ROLLBACK queries as a RESTORE with
        // true.
        Filters scoped = entry.filters().withRolledBack(inverse != RollbackSession.Kind.ROLLBACK);
        List<RollbackRow> rows = RollbackQuery.collect(ManasLogger.database(), scoped, ManasLoggerConfigs.get().Lookup.maxRows);
        rows.removeIf(r -> !ReverseHandlers.reversible(r.action()));
        RollbackJob job = new RollbackJob(entry.player(), inverse, entry.filters(), rows);
        active.put(entry.player(), job);
        // Once we undo, the undo entry is consumed — don't keep redoing.
        lastByPlayer.remove(entry.player());
        return job;
    }

    /**
     * The target level comes from each chunk's first row, so jobs progress during whichever level
     * ticks first.
     */
    private void onLevelTick(ServerLevel level) {
        if (active.isEmpty()) return;
        ManasLoggerConfig.Rollback cfg = ManasLoggerConfigs.get().Rollback;
        // Budget converted to nanoseconds, e.g. 10 ms gives a deadline 10,000,000 ns ahead; it is
        // checked only between chunks, so one large chunk can run past it.
        long deadlineNs = System.nanoTime() + cfg.tickBudgetMs * 1_000_000L;
        // The cap is shared by all jobs in this call, not applied per job.
        int chunkCap = cfg.maxChunksPerTick;
        // Iterate a snapshot; new jobs during this tick won't appear until next tick.
        Map<UUID, RollbackJob> snapshot = new HashMap<>(active);
        int chunksDone = 0;
        for (Map.Entry<UUID, RollbackJob> e : snapshot.entrySet()) {
            RollbackJob job = e.getValue();
            // Removed without completeJob, so a cancelled job arms no undo and sends no message.
            if (job.cancelled()) {
                active.remove(e.getKey());
                continue;
            }
            while (job.hasMore() && chunksDone < chunkCap && System.nanoTime() < deadlineNs) {
                Deque<RollbackRow> chunk = job.nextChunk();
                if (chunk == null) break;
                RollbackRow first = chunk.peek();
                // An empty chunk does not count toward the cap.
                if (first == null) continue;
                ServerLevel target = resolveLevel(level.getServer(), first.worldName());
                // nextChunk has already counted these rows as processed, yet their flags stay
                // unchanged.
                if (target == null) {
                    LOG.warn("Rollback row references unknown world {} - skipping chunk", first.worldName());
                    continue;
                }
                List<RollbackRow> applied = new ArrayList<>(chunk.size());
                for (RollbackRow row : chunk) {
                    boolean ok = ReverseHandlers.apply(target, row, job.kind());
                    // Only rows the handler reports as applied get their flag changed; failed rows
                    // keep the old value.
                    if (ok) applied.add(row);
                }
                // Flags are written per chunk, so progress already made is recorded even if later
                // chunks fail.
                flipRolledBack(applied, job.kind());
                chunksDone++;
            }
            if (!job.hasMore()) {
                completeJob(level.getServer(), job);
                active.remove(e.getKey());
            }
            // Leaves the remaining jobs in the snapshot for a later tick once the budget or cap is
            // spent.
            if (chunksDone >= chunkCap || System.nanoTime() >= deadlineNs) break;
        }
    }

    private void flipRolledBack(List<RollbackRow> rows, RollbackSession.Kind kind) {
        if (rows.isEmpty()) return;
        // ROLLBACK writes 1 and RESTORE writes 0.
        int newFlag = kind == RollbackSession.Kind.ROLLBACK ? 1 : 0;
        // Group by table for SQL targeting.
        Map<String, List<RollbackRow>> byTable = new HashMap<>();
        // Grouping gives one prepared statement per table name.
        for (RollbackRow r : rows) byTable.computeIfAbsent(r.table(), t -> new ArrayList<>()).add(r);
        try (Connection c = ManasLogger.database().writerPool().getConnection()) {
            c.setAutoCommit(false);
            for (Map.Entry<String, List<RollbackRow>> e : byTable.entrySet()) {
                // The table name is concatenated because identifiers cannot be bound parameters;
                // rows match on time, world id, coordinates and action id.
                String sql = "UPDATE " + e.getKey() + " SET rolled_back = ? "
                        + "WHERE time = ? AND wid = ? AND x = ? AND y = ? AND z = ? AND action = ?";
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    for (RollbackRow r : e.getValue()) {
                        ps.setInt(1, newFlag);
                        ps.setLong(2, r.time());
                        ps.setInt(3, r.wid());
                        ps.setInt(4, r.x());
                        ps.setInt(5, r.y());
                        ps.setInt(6, r.z());
                        ps.setInt(7, r.actionId());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            // Any exception is logged and not rethrown, so commit is skipped while world edits
            // already made remain.
            c.commit();
        } catch (Exception ex) {
            LOG.error("Failed to flip rolled_back for {} rows", rows.size(), ex);
        }
    }

    private void completeJob(MinecraftServer server, RollbackJob job) {
        // Measured from job construction, so queue wait before the first tick is included.
        long elapsedMs = System.currentTimeMillis() - job.startedAt();
        // Arm undo only when the job carries filters that can be replayed.
        if (job.filters() != null) {
            lastByPlayer.put(job.player(), new UndoEntry(job.player(), job.kind(), job.filters(), System.currentTimeMillis()));
        }
        // Null when the player is offline or the key is an API job id.
        ServerPlayer p = server.getPlayerList().getPlayer(job.player());
        if (p != null) {
            String verb = job.kind() == RollbackSession.Kind.ROLLBACK ? "Rolled back" : "Restored";
            // E.g. 1234 rows, 12 chunks and 2500 ms give "Rolled back 1234 rows in 12 chunks
            // (2.50s)."; the row count includes rows whose handler failed.
            p.sendSystemMessage(Component.literal(String.format("%s %d rows in %d chunks (%.2fs).",
                    verb, job.processedRows(), job.processedChunks(), elapsedMs / 1000.0)));
        }
    }

    /**
     * Maps a name such as "minecraft:the_nether" to a dimension key; unparsable or unloaded names
     * yield null.
     */
    private static ServerLevel resolveLevel(MinecraftServer server, String dim) {
        if (dim == null) return null;
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        if (rl == null) return null;
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, rl);
        return server.getLevel(key);
    }
}

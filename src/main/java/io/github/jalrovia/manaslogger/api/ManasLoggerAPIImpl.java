/*
 * Implements the public logging API over the mod's shared state in ManasLogger. Reads go to the
 * database, either through LookupEngine or as a direct point query. Writes are turned into rows
 * and handed to ManasLogger.enqueue, and rollback or restore requests are forwarded to the
 * RollbackEngine singleton. Each method first checks that the database or buffer it needs is
 * present. When one is missing or a call throws, it returns an empty list, false, a fresh random
 * UUID or nothing, and does not propagate the error.
 */
package io.github.jalrovia.manaslogger.api;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.consumer.BlockRow;
import io.github.jalrovia.manaslogger.consumer.Row;
import io.github.jalrovia.manaslogger.lookup.Filters;
import io.github.jalrovia.manaslogger.lookup.LookupEngine;
import io.github.jalrovia.manaslogger.lookup.LookupResult;
import io.github.jalrovia.manaslogger.rollback.BlockStateCapture;
import io.github.jalrovia.manaslogger.rollback.RollbackEngine;
import io.github.jalrovia.manaslogger.rollback.RollbackJob;
import io.github.jalrovia.manaslogger.rollback.RollbackSession;
import io.github.jalrovia.manaslogger.storage.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default in-process implementation of ManasLoggerAPI. Singleton — all third-party
 * mods share one instance and the same database/buffer.
 */
public class ManasLoggerAPIImpl implements ManasLoggerAPI {
    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.api");
    /**
     * Created once at class load; the class holds no fields of its own, so all state it touches
     * lives behind ManasLogger's static accessors.
     */
    private static final ManasLoggerAPIImpl INSTANCE = new ManasLoggerAPIImpl();

    public static ManasLoggerAPIImpl get() {
        return INSTANCE;
    }

    @Override
    public boolean isAvailable() {
        // Lookups only need the database, but writes are dropped while the buffer is null, so
        // availability requires both to be present.
        return ManasLogger.database() != null && ManasLogger.buffer() != null;
    }

    @Override
    public List<LookupResult> lookup(Filters filters, int maxResults) {
        Database db = ManasLogger.database();
        if (db == null) return Collections.emptyList();
        // A null filter set is replaced by Filters.empty(), so callers may pass null rather than
        // building an empty filter themselves.
        Filters f = filters != null ? filters : Filters.empty();
        try {
            return new LookupEngine(db).run(f, maxResults);
        } catch (Exception e) {
            LOG.warn("API lookup failed: {}", e.toString());
            return Collections.emptyList();
        }
    }

    @Override
    public boolean hasActivity(ServerLevel level, BlockPos pos) {
        Database db = ManasLogger.database();
        if (db == null || level == null || pos == null) return false;
        // The world is matched by its dimension id string, for example minecraft:overworld, which
        // the subquery resolves through ml_world; a world that was never logged resolves to no id
        // and so matches no row.
        String world = level.dimension().location().toString();
        // NOTE: point-probe for any block row at this exact position.
        try (Connection c = db.readerPool().getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT 1 FROM ml_block WHERE wid = (SELECT id FROM ml_world WHERE name = ?) "
                             + "AND x = ? AND y = ? AND z = ? LIMIT 1")) {
            ps.setString(1, world);
            ps.setInt(2, pos.getX());
            ps.setInt(3, pos.getY());
            ps.setInt(4, pos.getZ());
            try (ResultSet rs = ps.executeQuery()) {
                // With LIMIT 1, rs.next() is true as soon as one block row of any action exists at
                // the exact coordinates.
                return rs.next();
            }
        } catch (Exception e) {
            LOG.warn("API hasActivity failed: {}", e.toString());
            return false;
        }
    }

    @Override
    public void logBlock(ServerPlayer player, BlockPos pos, BlockState before, BlockState after, Action action) {
        if (ManasLogger.buffer() == null || pos == null || action == null) return;
        // Placements and bucket fills record the new state, every other action the prior one:
        // breaking stone into air records stone, and placing stone over air also records stone.
        BlockState capture = (action == Action.BLOCK_PLACE || action == Action.BUCKET_FILL)
                ? after : before;
        // If the chosen side is null the event is dropped without any log line.
        if (capture == null) return;
        ResourceLocation matId = BuiltInRegistries.BLOCK.getKey(capture.getBlock());
        // Without a player the event is attributed to "#environment" and the world falls back to
        // the overworld name, since there is no level to read; a null level also skips the NBT
        // capture below.
        String userName = player != null ? player.getName().getString() : "#environment";
        ServerLevel level = player != null ? player.serverLevel() : null;
        String world = level != null ? level.dimension().location().toString() : "minecraft:overworld";
        // NOTE: only the removal actions need full state+NBT capture.
        String stateString = (action == Action.BLOCK_BREAK || action == Action.BLOCK_EXPLODE)
                ? BlockStateCapture.toCanonical(capture) : null;
        byte[] nbt = null;
        // The block entity is read from the level as it is at call time, so for breaks and
        // explosions NBT is only captured when this runs while the block entity is still present
        // at pos.
        if ((action == Action.BLOCK_BREAK || action == Action.BLOCK_EXPLODE) && level != null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null) nbt = BlockStateCapture.captureNbt(be, level);
        }
        // Timestamp is wall-clock milliseconds, and a block with no registry key is stored as
        // minecraft:air.
        Row row = new BlockRow(System.currentTimeMillis(), userName, world,
                pos.getX(), pos.getY(), pos.getZ(),
                matId != null ? matId.toString() : "minecraft:air",
                stateString, nbt, action, null);
        ManasLogger.enqueue(row);
    }

    @Override
    public void logCustom(Row row) {
        if (ManasLogger.buffer() == null || row == null) return;
        ManasLogger.enqueue(row);
    }

    @Override
    public UUID rollback(ServerLevel level, Filters filters) {
        return startJob(level, RollbackSession.Kind.ROLLBACK, filters);
    }

    @Override
    public UUID restore(ServerLevel level, Filters filters) {
        return startJob(level, RollbackSession.Kind.RESTORE, filters);
    }

    private UUID startJob(ServerLevel level, RollbackSession.Kind kind, Filters filters) {
        // On failure a fresh random UUID is returned under which no job was started, so the return
        // value alone does not tell success from failure.
        if (ManasLogger.database() == null || level == null) return UUID.randomUUID();
        try {
            return RollbackEngine.get().startApiJob(level.getServer(), kind,
                    filters != null ? filters : Filters.empty());
        } catch (Exception e) {
            LOG.warn("API {} failed: {}", kind, e.toString());
            return UUID.randomUUID();
        }
    }

    @Override
    public Optional<RollbackJobStatus> jobStatus(UUID jobId) {
        if (jobId == null) return Optional.empty();
        // Only jobs RollbackEngine still reports as active are visible; "finished" is derived as
        // the job having no more rows to process.
        Optional<RollbackJob> job = RollbackEngine.get().activeJob(jobId);
        return job.map(j -> new RollbackJobStatus(
                jobId,
                j.kind() == RollbackSession.Kind.ROLLBACK
                        ? "rollback" : "restore",
                j.totalRows(), j.processedRows(), j.processedChunks(),
                j.startedAt(), !j.hasMore(), j.cancelled()));
    }
}

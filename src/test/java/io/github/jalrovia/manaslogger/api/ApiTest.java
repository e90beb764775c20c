/*
 * Calls the logging API from the server thread against the one shared in-process server, then
 * checks the results three ways: through `/ml lookup` output, through direct SQL on the mod's
 * tables, and through the API's own lookup and hasActivity. Each test uses its own player name and
 * its own coordinates, so its filters and counts do not pick up rows written by the other tests.
 * Any work that touches the world or the API goes through onServer, and TestServer.flush waits for
 * queued rows to be written before anything reads them. A static tick listener collects job
 * statuses for whichever id is in watched, which runJob sets and clears. Config flags that a test
 * changes are put back in finally blocks, because every test shares the config.
 */
package io.github.jalrovia.manaslogger.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.events.common.TickEvent;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.consumer.EntityRow;
import io.github.jalrovia.manaslogger.lookup.FilterParser;
import io.github.jalrovia.manaslogger.lookup.Filters;
import io.github.jalrovia.manaslogger.lookup.LookupResult;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Job 17: another mod calls ManasLogger.api() on the server thread, as the game would run its code. */
class ApiTest {
    /**
     * Loading this class starts the shared server if it is not yet running, so the API is
     * available before any test runs.
     */
    static final MinecraftServer SERVER = TestServer.server();
    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /**
     * The facing is fixed to north so that the stored state string is predictable; the first test
     * expects exactly "facing=north" in it.
     */
    static final BlockState HOPPER_N = Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.NORTH);

    /** Job statuses another mod reads on each level tick while the watched job runs. */
    static volatile UUID watched;
    /**
     * The tick listener appends on the server thread while the test thread clears and reads the
     * list, so a copy-on-write list avoids concurrent modification.
     */
    static final List<RollbackJobStatus> SEEN = new CopyOnWriteArrayList<>();

    static {
        // Runs after every level tick. When watched is null it does nothing, and a job whose
        // status is already gone adds nothing because of ifPresent. As a result, only the
        // in-progress snapshots of the watched job reach SEEN.
        TickEvent.SERVER_LEVEL_POST.register(level -> {
            UUID id = watched;
            if (id != null) ManasLogger.api().jobStatus(id).ifPresent(SEEN::add);
        });
    }

    /**
     * Blocks the test thread until the task has run on the server thread, then hands back its
     * result.
     */
    static <T> T onServer(java.util.function.Supplier<T> task) {
        return SERVER.call(task);
    }

    /** Puts a container block with one stack at pos, logs its removal through the API, then removes it. */
    static void breakContainer(ServerPlayer p, BlockPos pos, BlockState state, int diamonds, Action action) {
        // The block is set first so that its block entity exists for setItem.
        ServerLevel level = p.serverLevel();
        level.setBlock(pos, state, 3);
        ((Container) level.getBlockEntity(pos)).setItem(0, new ItemStack(Items.DIAMOND, diamonds));
        // The API is called while the container and its stack are still in place, so the logged
        // old state carries the contents as NBT. The rollback test depends on this when it expects
        // chest i to come back with i+1 diamonds.
        ManasLogger.api().logBlock(p, pos, state, AIR, action);
        level.setBlock(pos, AIR, 3);
    }

    /**
     * Returns -1 when no container stands at pos, for example after a restore has cleared the
     * chest, so a missing block cannot be mistaken for an empty one.
     */
    static int diamonds(ServerLevel level, BlockPos pos) {
        return onServer(() -> level.getBlockEntity(pos) instanceof Container c ? c.getItem(0).getCount() : -1);
    }

    @Test
    void loggedBlocksAndCustomRowsShowInLookupAndActivity() {
        ManasLoggerAPI api = ManasLogger.api();
        assertTrue(api.isAvailable());
        ServerPlayer p = TestServer.join("ApiBuilder", 4);
        ServerLevel level = p.serverLevel();
        // Four positions in a row along x at y 64, z 600. The entity row below uses x 604, where
        // no block row is written.
        BlockPos placed = new BlockPos(600, 64, 600), scooped = new BlockPos(601, 64, 600),
                chest = new BlockPos(602, 64, 600), hopper = new BlockPos(603, 64, 600);
        // All five log calls run in one server-thread task, so their rows are queued before the
        // flush.
        onServer(() -> {
            level.setBlock(placed, Blocks.STONE.defaultBlockState(), 3);
            api.logBlock(p, placed, AIR, Blocks.STONE.defaultBlockState(), Action.BLOCK_PLACE);
            // A fill records the given new state (here sand, to tell it from the old one).
            api.logBlock(p, scooped, Blocks.WATER.defaultBlockState(), Blocks.SAND.defaultBlockState(), Action.BUCKET_FILL);
            breakContainer(p, chest, Blocks.CHEST.defaultBlockState(), 5, Action.BLOCK_BREAK);
            breakContainer(p, hopper, HOPPER_N, 7, Action.BLOCK_EXPLODE);
            api.logCustom(new EntityRow(System.currentTimeMillis(), "ApiBuilder", "minecraft:overworld",
                    604, 64, 600, "minecraft:cow", null, Action.ENTITY_KILL));
            return null;
        });
        // Without this wait the lookup could run before the consumer has written the queued rows.
        TestServer.flush();

        String shown = String.join("\n", TestServer.run(p, "/ml lookup u:ApiBuilder"));
        for (String s : List.of("6 entries", "ApiBuilder placed minecraft:stone", "ApiBuilder scooped minecraft:sand",
                "ApiBuilder broke minecraft:chest", "ApiBuilder exploded minecraft:hopper", "ApiBuilder killed minecraft:cow"))
            assertTrue(shown.contains(s), s + " in\n" + shown);
        // Place and fill keep the material only; break and explode also the old state and the block entity.
        String rows = "SELECT COUNT(*) FROM ml_block WHERE x BETWEEN 600 AND 603 AND y = 64 AND z = 600";
        assertEquals(2, TestServer.count(rows + " AND meta = 0 AND nbt IS NULL AND action IN (?, ?)",
                Action.BLOCK_PLACE.id(), Action.BUCKET_FILL.id()));
        // The other two rows in the range, the chest break and the hopper explosion, store both a
        // state id and block-entity NBT.
        assertEquals(2, TestServer.count(rows + " AND meta > 0 AND nbt IS NOT NULL"));
        // b.meta points into ml_blockdata_map, which holds the full state string as bytes. The
        // string includes enabled=true alongside the north facing set above.
        assertEquals("minecraft:hopper[enabled=true,facing=north]", new String((byte[]) TestServer.query(
                "SELECT d.data FROM ml_block b JOIN ml_blockdata_map d ON d.id = b.meta WHERE b.x = 603 AND b.z = 600")));

        List<LookupResult> all = onServer(() -> api.lookup(FilterParser.parse("u:ApiBuilder"), 10));
        assertEquals(6, all.size());   // with the join
        // A limit of 2 against four matching block rows shows that the limit caps the result. The
        // next assertion checks that results come newest first.
        List<LookupResult> blocks = onServer(() -> api.lookup(FilterParser.parse("u:ApiBuilder a:block"), 2));
        assertEquals(2, blocks.size());
        assertTrue(blocks.get(0).timeMs() >= blocks.get(1).timeMs());
        // The e: filter narrows the result to the cow row written with logCustom.
        assertEquals(Action.ENTITY_KILL.id(), onServer(() -> api.lookup(FilterParser.parse("u:ApiBuilder e:minecraft:cow"), 10))
                .get(0).actionId());

        // scooped never held a block in the world, yet it has activity, so hasActivity answers
        // from the logged rows and not from the current world.
        assertTrue(onServer(() -> api.hasActivity(level, chest) && api.hasActivity(level, scooped)));
        assertFalse(onServer(() -> api.hasActivity(level, new BlockPos(604, 64, 600))));   // entity row only
        // The same coordinates in another dimension count as a different place.
        assertFalse(onServer(() -> api.hasActivity(SERVER.getLevel(Level.NETHER), chest)));
        // A null level or a null position answers false instead of throwing.
        assertFalse(onServer(() -> api.hasActivity(null, chest) || api.hasActivity(level, null)));
    }

    @Test
    void logBlockWithoutPlayerOrCapturedSide() {
        ManasLoggerAPI api = ManasLogger.api();
        ServerLevel level = SERVER.overworld();
        BlockPos pos = new BlockPos(620, 64, 620);
        String count = "SELECT COUNT(*) FROM ml_block WHERE x = 620 AND y = 64 AND z = 620";
        ManasLoggerConfig.Logging cfg = ManasLoggerConfigs.get().Logging;
        // A player with op level 0 whose call lacks a new state.
        ServerPlayer nobody = TestServer.join("ApiNobody", 0);
        onServer(() -> {
            api.logBlock(null, pos, AIR, Blocks.STONE.defaultBlockState(), Action.BLOCK_PLACE);  // #environment skipped
            api.logBlock(nobody, pos, AIR, null, Action.BLOCK_PLACE); // no new state
            api.logBlock(null, pos, AIR, AIR, null);
            return null;
        });
        TestServer.flush();
        // None of the three calls above wrote a row: the environment one is skipped while
        // skipEnvironmentActions is on, and the other two lack a new state or an action.
        assertEquals(0, TestServer.count(count));
        // The config is shared by every test, so the flag is set back to true in finally even if a
        // call fails.
        cfg.skipEnvironmentActions = false;
        try {
            onServer(() -> {
                level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
                // The chest is placed but left empty, and the state passed as the old one is the
                // chest's default state.
                api.logBlock(null, pos, Blocks.CHEST.defaultBlockState(), AIR, Action.BLOCK_BREAK);
                return null;
            });
            TestServer.flush();
        } finally {
            cfg.skipEnvironmentActions = true;
        }
        // Without a player: "#environment" in the overworld, the state but no block-entity NBT.
        assertEquals(1, TestServer.count(count + " AND nbt IS NULL AND meta > 0 AND user = (SELECT id FROM ml_user"
                + " WHERE name = '#environment') AND wid = (SELECT id FROM ml_world WHERE name = 'minecraft:overworld')"));
        // The row written without a player still counts as activity at that position.
        assertTrue(onServer(() -> api.hasActivity(level, pos)));
    }

    @Test
    void rollbackAndRestoreJobsReportProgressAndChangeTheWorld() {
        ManasLoggerAPI api = ManasLogger.api();
        ServerPlayer p = TestServer.join("ApiRoller", 4);
        ServerLevel level = p.serverLevel();
        // Filled inside the server task, then read on the test thread after it returns.
        BlockPos[] chests = new BlockPos[6];
        onServer(() -> {
            // One broken chest per chunk, so the job takes several chunk steps.
            for (int i = 0; i < chests.length; i++) {
                // The x values 700, 716, …, 780 are 16 apart, so each chest lands in its own
                // chunk: 700/16 = 43.75 falls in chunk 43, and 716 falls in chunk 44.
                chests[i] = new BlockPos(700 + 16 * i, 64, 700);
                // Chest i holds i+1 diamonds, so each chest's contents after the rollback can be
                // checked one by one.
                breakContainer(p, chests[i], Blocks.CHEST.defaultBlockState(), i + 1, Action.BLOCK_BREAK);
            }
            return null;
        });
        TestServer.flush();
        // a:-block selects the break rows only, which are the six chest breaks of this player.
        Filters filters = FilterParser.parse("u:ApiRoller a:-block");
        ManasLoggerConfig.Rollback cfg = ManasLoggerConfigs.get().Rollback;
        int chunkCap = cfg.maxChunksPerTick;
        // With one chunk per tick, the six chunks take six ticks, so the listener can see the job
        // part done. The old cap is put back in finally.
        cfg.maxChunksPerTick = 1;
        try {
            RollbackJobStatus first = runJob(() -> api.rollback(level, filters), "rollback");
            assertEquals(6, first.totalRows());
            for (int i = 0; i < chests.length; i++) assertEquals(i + 1, diamonds(level, chests[i]));
            // The rollback marks all six rows as rolled back; the restore below clears the flag
            // again.
            assertEquals(6, TestServer.count("SELECT COUNT(*) FROM ml_block WHERE rolled_back = 1 AND z = 700"
                    + " AND x BETWEEN 700 AND 780"));

            // The restore replays the breaks, so every chest position must be air again.
            runJob(() -> api.restore(level, filters), "restore");
            for (BlockPos c : chests) assertTrue(onServer(() -> level.getBlockState(c).isAir()));
            assertEquals(0, TestServer.count("SELECT COUNT(*) FROM ml_block WHERE rolled_back = 1 AND z = 700"
                    + " AND x BETWEEN 700 AND 780"));
        } finally {
            cfg.maxChunksPerTick = chunkCap;
            // Cleared in finally as well, so the listener stops recording even if runJob failed
            // partway.
            watched = null;
        }
    }

    /** Starts the job on the server thread, reads its status there, and follows it tick by tick until done. */
    static RollbackJobStatus runJob(java.util.function.Supplier<UUID> start, String kind) {
        // Removes snapshots left over from an earlier job.
        SEEN.clear();
        // The job is started and its first status read in one server task, before any tick can
        // advance it, so that status shows 0 rows processed. Setting watched on the server thread
        // means the listener picks the job up from the next tick on.
        RollbackJobStatus first = onServer(() -> {
            UUID id = start.get();
            watched = id;
            return ManasLogger.api().jobStatus(id).orElseThrow();
        });
        UUID id = first.jobId();
        assertEquals(kind, first.kind());
        assertEquals(0, first.processedRows());
        assertFalse(first.finished() || first.cancelled());
        // Polls every 50 ms, up to 100 times (about 5 s), until the finished job has no status
        // left.
        for (int i = 0; i < 100 && onServer(() -> ManasLogger.api().jobStatus(id)).isPresent(); i++) TestServer.sleep(50);
        watched = null;
        assertEquals(Optional.empty(), ManasLogger.api().jobStatus(id));
        // One chunk per level tick: the job was seen part done, its progress rising.
        List<Integer> progress = SEEN.stream().filter(s -> s.jobId().equals(id)).map(RollbackJobStatus::processedRows).toList();
        // With six chunks, the listener sees 1 through 5 after the first five ticks. The tick that
        // handles the sixth chunk ends the job, so its status is already gone and nothing is added
        // for it.
        assertEquals(List.of(1, 2, 3, 4, 5), progress, SEEN.toString());
        // Each chunk holds one row here, so the chunk and row counts move together.
        assertTrue(SEEN.stream().allMatch(s -> s.kind().equals(kind) && s.totalRows() == first.totalRows()
                && s.processedChunks() == s.processedRows() && !s.finished()));
        // Waits until the rolled_back flags are written before the caller counts them.
        TestServer.flush();
        return first;
    }

    @Test
    void afterStopTheCallsAnswerEmptyAndWritesAreDropped() {
        ManasLoggerAPI api = ManasLogger.api();
        ServerPlayer p = TestServer.join("ApiLate", 4);
        ServerLevel level = p.serverLevel();
        BlockPos pos = new BlockPos(640, 64, 640), late = new BlockPos(641, 64, 640);
        onServer(() -> {
            api.logBlock(p, pos, AIR, Blocks.STONE.defaultBlockState(), Action.BLOCK_PLACE);
            return null;
        });
        TestServer.flush();
        assertTrue(onServer(() -> api.hasActivity(level, pos)));
        Filters filters = FilterParser.parse("u:ApiLate a:block");
        // Stopping the server makes the API report unavailable while the test still holds its
        // level and player objects.
        SERVER.stop();
        try {
            assertFalse(api.isAvailable());
            assertEquals(List.of(), api.lookup(filters, 10));
            assertFalse(api.hasActivity(level, pos));
            // Writes made while stopped are dropped; the assertion after the restart checks that
            // no row exists at late.
            api.logBlock(p, late, AIR, Blocks.STONE.defaultBlockState(), Action.BLOCK_PLACE);
            api.logCustom(new EntityRow(System.currentTimeMillis(), "ApiLate", "minecraft:overworld",
                    641, 64, 640, "minecraft:pig", null, Action.ENTITY_KILL));
            // Even while stopped, rollback and restore hand back distinct non-null ids, but no
            // status is tracked for either.
            UUID a = api.rollback(level, filters), b = api.restore(level, filters);
            assertNotNull(a);
            assertNotEquals(a, b);
            assertEquals(Optional.empty(), api.jobStatus(a));
            assertEquals(Optional.empty(), api.jobStatus(b));
        } finally {
            // Restarted in finally because later tests share this server.
            SERVER.start();
        }
        assertTrue(api.isAvailable());
        TestServer.flush();
        // The row logged before the stop is still there after the restart, and the dropped write
        // left none.
        assertTrue(onServer(() -> api.hasActivity(level, pos) && !api.hasActivity(level, late)));
        assertEquals(1, onServer(() -> api.lookup(filters, 10)).size());
        // A job without a level starts nothing; its id is fresh and untracked. A null id has no status.
        UUID none = onServer(() -> api.rollback(null, filters));
        assertEquals(Optional.empty(), api.jobStatus(none));
        assertEquals(Optional.empty(), api.jobStatus(null));
    }
}

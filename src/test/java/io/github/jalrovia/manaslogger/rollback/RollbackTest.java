/*
 * Drives whole rollback, restore and undo cycles through typed commands and checks world blocks,
 * container contents and rolled_back counts after each. The first test builds the starting world
 * with unlogged set calls and then has one player place, break, explode, use buckets and move
 * chest items through Host and the event invokers. After that it flushes the log and previews,
 * confirms, restores and undoes, waiting on chat messages with await because jobs finish on later
 * ticks. The second test lowers the per-tick chunk cap to one and samples the active job's
 * processed chunk count from a level-tick listener, showing that the work is spread over ticks.
 */
package io.github.jalrovia.manaslogger.rollback;

import static io.github.jalrovia.manaslogger.rollback.Host.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.events.common.ExplosionEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;
import io.github.jalrovia.manaslogger.TestServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Job 16: rollback, restore and undo typed by a player change the world and the rolled_back flags. */
class RollbackTest {
    /**
     * All sit at z 1000 within 5 blocks of the admin at x 1005; x 1000 to 1007 lie in chunk x 62
     * and x 1009 in chunk x 63 (x >> 4), which gives the 2 chunks in the finish messages.
     */
    static final BlockPos PLACED = new BlockPos(1000, 64, 1000), CHEST = new BlockPos(1002, 64, 1000),
            BOOM = new BlockPos(1004, 64, 1000), EMPTIED = new BlockPos(1006, 64, 1000),
            FILLED = new BlockPos(1007, 64, 1000), BOX = new BlockPos(1009, 64, 1000);

    @Test
    void rollbackPutsEachKindBackAndRestoreAndUndoReplayIt() {
        ServerPlayer p = admin("RbAlice", 1005, 64, 1000);
        // A chest facing east lets the whole restored state, facing included, be compared after
        // the rollback.
        BlockState eastChest = BlockStateCapture.parseState(W, "minecraft:chest[facing=east]");
        S.call(() -> W.setBlock(CHEST, eastChest, 3));
        // Seven diamonds in slot 3 are the contents that must come back with the chest after it is
        // broken.
        container(CHEST).setItem(3, new ItemStack(Items.DIAMOND, 7));
        set(BOOM, Blocks.COBBLESTONE);
        set(BOOM.above(), Blocks.SAND);
        set(FILLED, Blocks.WATER);
        set(BOX, Blocks.CHEST);
        container(BOX).setItem(0, new ItemStack(Items.GOLD_INGOT, 5));
        // Ten bread in hotbar slot 0 are what the shift-click later moves into the box.
        S.call(() -> { p.getInventory().setItem(0, new ItemStack(Items.BREAD, 10)); return null; });

        place(p, PLACED, Blocks.STONE);
        breakBlock(p, CHEST);
        S.call(() -> {
            // The explosion is run, reported through DETONATE with no affected entities, and only
            // then finished, so listeners see its blocks before they are removed.
            Explosion ex = new Explosion(W, new PrimedTnt(W, 1004.5, 64, 1000.5, p), 1004.5, 64.5, 1000.5, 1.5f);
            ex.explode();
            ExplosionEvent.DETONATE.invoker().explode(W, ex, List.of());
            ex.finalizeExplosion();
            // The bucket event fires first and the world change follows by hand: water appears at
            // EMPTIED, and FILLED turns to air.
            bucket(p, Items.WATER_BUCKET, EMPTIED);
            W.setBlock(EMPTIED, Blocks.WATER.defaultBlockState(), 3);
            bucket(p, Items.BUCKET, FILLED);
            W.setBlock(FILLED, Blocks.AIR.defaultBlockState(), 3);
            // Opens the chest, takes the gold out (shift-click) and puts the bread in (shift-click from the hotbar).
            InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, BOX, Direction.UP);
            ChestMenu menu = new ChestMenu(p.getInventory(), (Container) W.getBlockEntity(BOX));
            PlayerEvent.OPEN_MENU.invoker().open(p, menu);
            menu.clicked(0, 0, ClickType.QUICK_MOVE, p);
            menu.clicked(54, 0, ClickType.QUICK_MOVE, p);
            PlayerEvent.CLOSE_MENU.invoker().close(p, menu);
            return null;
        });
        // Before rollback: the chest is broken, the cobblestone is blown up, water has been poured
        // and scooped.
        assertEquals(List.of(Blocks.AIR, Blocks.AIR, Blocks.WATER, Blocks.AIR), List.of(block(CHEST), block(BOOM), block(EMPTIED), block(FILLED)));
        // The bread now fills slot 0 in place of the gold that was taken out.
        assertEquals("10 minecraft:bread", container(BOX).getItem(0).toString());
        TestServer.flush();

        int from = p.getMessages().size();
        List<String> preview = TestServer.run(p, "/ml rollback u:RbAlice t:1h r:10");
        // The preview spans two pages, and its last message is a footer whose click runs the
        // confirm command.
        assertTrue(preview.get(1).startsWith("--- ManasLogger lookup (page 1/2, "), preview.toString());
        assertTrue(preview.contains("0s ago RbAlice emptied minecraft:water @ 1006 64 1000"), preview.toString());
        MutableComponent footer = (MutableComponent) p.getMessages().get(p.getMessages().size() - 1);
        assertEquals("[Click to confirm Rollback.]", footer.getString());
        assertEquals("/ml rollback confirm", footer.getStyle().getClickEvent().getValue());
        assertEquals(Blocks.STONE, block(PLACED));

        from = p.getMessages().size();
        // 8 rows are 6 block rows and 2 container rows, matching the flag counts checked after the
        // job.
        assertEquals(List.of("Rollback started: 8 rows queued."), TestServer.run(p, "/ml rollback confirm").subList(0, 1));
        assertTrue(await(p, from, "Rolled back ").matches("Rolled back 8 rows in 2 chunks \\(\\d+\\.\\d\\ds\\)\\."));
        // Each change is reversed: the placed stone is gone, the chest, cobblestone and sand are
        // back, the poured water is removed and the scooped water returns.
        assertEquals(List.of(Blocks.AIR, Blocks.CHEST, Blocks.COBBLESTONE, Blocks.SAND, Blocks.AIR, Blocks.WATER),
                List.of(block(PLACED), block(CHEST), block(BOOM), block(BOOM.above()), block(EMPTIED), block(FILLED)));
        assertEquals(eastChest, S.call(() -> W.getBlockState(CHEST)));
        assertEquals("7 minecraft:diamond", container(CHEST).getItem(3).toString());
        assertEquals("5 minecraft:gold_ingot", container(BOX).getItem(0).toString());
        // All 6 block rows are flagged with none left unflagged, and both container rows are
        // flagged.
        assertEquals(List.of(6L, 0L, 2L), List.of(rows("ml_block", "RbAlice", 1), rows("ml_block", "RbAlice", 0),
                rows("ml_container", "RbAlice", 1)));

        TestServer.run(p, "/ml restore u:RbAlice t:1h r:10");
        from = p.getMessages().size();
        assertEquals("Restore started: 8 rows queued.", TestServer.run(p, "/ml restore confirm").get(0));
        await(p, from, "Restored 8 rows in 2 chunks");
        // Restore replays the same 8 changes, bringing back the post-action world and clearing
        // every flag.
        assertEquals(List.of(Blocks.STONE, Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.WATER, Blocks.AIR),
                List.of(block(PLACED), block(CHEST), block(BOOM), block(BOOM.above()), block(EMPTIED), block(FILLED)));
        assertEquals("10 minecraft:bread", container(BOX).getItem(0).toString());
        assertEquals(List.of(0L, 0L), List.of(rows("ml_block", "RbAlice", 1), rows("ml_container", "RbAlice", 1)));

        from = p.getMessages().size();
        // Undoing a restore runs as a rollback, so it reports Rolled back and flags the 6 block
        // rows again.
        assertEquals("Undoing previous restore (8 rows)…", TestServer.run(p, "/ml undo").get(0));
        await(p, from, "Rolled back 8 rows");
        assertEquals(List.of(Blocks.AIR, Blocks.CHEST), List.of(block(PLACED), block(CHEST)));
        assertEquals("5 minecraft:gold_ingot", container(BOX).getItem(0).toString());
        assertEquals(6L, rows("ml_block", "RbAlice", 1));
    }

    /**
     * Written from the server thread by the tick listener and read by the test thread, hence a
     * concurrent list.
     */
    private static final List<Integer> SAMPLES = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Volatile for the same cross-thread reason; while null the listener samples nothing.
     */
    private static volatile java.util.UUID watched;

    @Test
    void rowsInMoreChunksThanTheCapFinishOverSeveralTicks() {
        ServerPlayer p = admin("RbChunky", 1116, 64, 1100);
        // x 1100, 1116 and 1132 fall in chunks 68, 69 and 70 (x >> 4), so the three rows need
        // three chunks; all lie within 20 blocks of the admin.
        for (int x : new int[] {1100, 1116, 1132}) place(p, new BlockPos(x, 64, 1100), Blocks.GLASS);
        TestServer.flush();
        // After the mod's tick hook has run for a level, note how many chunks the job has done.
        if (watched == null) dev.architectury.event.events.common.TickEvent.SERVER_LEVEL_POST.register(level -> {
            // It samples only while the job is still active, so a count is added only after a tick
            // that left the job unfinished.
            if (watched != null) RollbackEngine.get().activeJob(watched).ifPresent(j -> SAMPLES.add(j.processedChunks()));
        });
        watched = p.getUUID();
        var cfg = io.github.jalrovia.manaslogger.config.ManasLoggerConfigs.get().Rollback;
        int cap = cfg.maxChunksPerTick;
        // With a cap of 1, three chunks need three ticks.
        cfg.maxChunksPerTick = 1;
        try {
            TestServer.run(p, "/ml rollback u:RbChunky t:1h r:20");
            int from = p.getMessages().size();
            TestServer.run(p, "/ml rollback confirm");
            await(p, from, "Rolled back 3 rows in 3 chunks");
        } finally {
            cfg.maxChunksPerTick = cap;
            watched = null;
        }
        // One chunk per tick call: the job was seen after one chunk, then after two, before it finished.
        assertEquals(List.of(1, 2), SAMPLES);
        assertEquals(Blocks.AIR, block(new BlockPos(1132, 64, 1100)));
        // All three glass rows are flagged rolled back.
        assertEquals(3L, rows("ml_block", "RbChunky", 1));
    }

    /**
     * Fires FILL_BUCKET with a hit on the top face at the block's centre; the result is ignored
     * and the world is not changed, so callers set the block themselves.
     */
    static void bucket(ServerPlayer p, net.minecraft.world.item.Item item, BlockPos pos) {
        PlayerEvent.FILL_BUCKET.invoker().fill(p, W, new ItemStack(item),
                new BlockHitResult(new Vec3(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5), Direction.UP, pos, false));
    }
}

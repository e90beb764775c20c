/*
 * Drives the block capture listeners by calling the platform event invokers directly on the server
 * thread after changing the world as the game would, then reads rows back through Capture.lookup,
 * which returns sorted lines with no header or age. The first test covers placing, breaking, right
 * clicks, TNT priming and its explosion, and bucket fill and empty, and it also checks the broken
 * chest's stored state string and NBT. The second test repeats the same actions at x 200, 210 and
 * 220, changing the Logging flags between rounds, and checks which rounds left rows. The flags are
 * restored in finally because the config is shared.
 */
package io.github.jalrovia.manaslogger.capture;

import static io.github.jalrovia.manaslogger.capture.Capture.lookup;
import static io.github.jalrovia.manaslogger.capture.Capture.on;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.ExplosionEvent;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;
import io.github.jalrovia.manascore.skill.api.EntityEvents;
import io.github.jalrovia.manaslogger.TestServer;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.rollback.BlockStateCapture;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs 3 and 11: block captures, and the Logging flags that keep or drop rows. */
class BlockCaptureTest {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    @Test
    void placeBreakClickTntExplosionAndBucketsAreLogged() {
        ServerLevel level = TestServer.server().overworld();
        ServerPlayer p = TestServer.join("CapBlocker", 0);
        BlockPos chestPos = new BlockPos(101, 64, 100);
        on(() -> {
            // The player's position matters: the lava bucket, emptied with no hit result, is
            // logged at this spot, 100 64 100.
            p.setPos(100.5, 64, 100.5);
            BlockPos stonePos = new BlockPos(100, 64, 101);
            BlockState stone = Blocks.STONE.defaultBlockState();
            // The block is set before the event fires, so the capture reads the placed state from
            // the world.
            level.setBlock(stonePos, stone, 3);
            BlockEvent.PLACE.invoker().placeBlock(level, stonePos, stone, p);

            level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
            ((Container) level.getBlockEntity(chestPos)).setItem(4, new ItemStack(Items.DIAMOND, 7));
            // The break event fires while the chest and its contents are still there; only
            // afterwards is it cleared to air.
            BlockEvent.BREAK.invoker().breakBlock(level, chestPos, level.getBlockState(chestPos), p, null);
            level.setBlock(chestPos, AIR, 3);

            BlockPos lever = new BlockPos(102, 64, 100);
            level.setBlock(lever, Blocks.LEVER.defaultBlockState(), 3);
            // Three clicks but only one row is expected: the off-hand click and the main-hand
            // click on stone leave none.
            InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, lever, Direction.UP);
            InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.OFF_HAND, lever, Direction.UP);
            InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(p, InteractionHand.MAIN_HAND, stonePos, Direction.UP);

            // Flint and steel on TNT: the block goes, a primed TNT owned by the player comes; its blast
            // takes the three blocks around it (the air positions in its reach are skipped).
            BlockPos tntPos = new BlockPos(110, 64, 100);
            level.setBlock(tntPos, Blocks.TNT.defaultBlockState(), 3);
            // The TNT block turns to air and a primed TNT owned by the player is added through the
            // ADD event, which yields the "primed" row at the TNT position.
            level.setBlock(tntPos, AIR, 3);
            PrimedTnt tnt = new PrimedTnt(level, 110.5, 64, 100.5, p);
            EntityEvent.ADD.invoker().add(tnt, level);
            level.setBlock(tntPos.offset(1, 0, 0), stone, 3);
            level.setBlock(tntPos.offset(-1, 0, 0), Blocks.DIRT.defaultBlockState(), 3);
            level.setBlock(tntPos.above(), Blocks.GLASS.defaultBlockState(), 3);
            // Radius 1.5 around the TNT centre; the explosion rows are attributed to the player
            // through the TNT owner and name minecraft:tnt as the cause.
            Explosion blast = new Explosion(level, tnt, 110.5, 64, 100.5, 1.5f);
            blast.explode();
            // The detonate event is invoked between explode() and finalizeExplosion(), the point
            // at which the affected blocks are known but not yet removed.
            ExplosionEvent.DETONATE.invoker().explode(level, blast, List.of());
            blast.finalizeExplosion();

            BlockPos water = new BlockPos(100, 63, 104);
            level.setBlock(water, Blocks.WATER.defaultBlockState(), 3);
            // A fill with a hit result is logged at the hit block, the water at 100 63 104.
            PlayerEvent.FILL_BUCKET.invoker().fill(p, level, new ItemStack(Items.BUCKET),
                    new BlockHitResult(new Vec3(100.5, 64, 104.5), Direction.UP, water, false));
            level.setBlock(water, AIR, 3);
            PlayerEvent.FILL_BUCKET.invoker().fill(p, level, new ItemStack(Items.LAVA_BUCKET), null);
        });

        assertEquals(List.of("CapBlocker placed minecraft:stone @ 100 64 101"), lookup("u:CapBlocker a:+block"));
        assertEquals(List.of("CapBlocker broke minecraft:chest @ 101 64 100"), lookup("u:CapBlocker a:-block"));
        assertEquals(List.of("CapBlocker clicked minecraft:lever @ 102 64 100"), lookup("u:CapBlocker a:click"));
        assertEquals(List.of("CapBlocker primed minecraft:tnt @ 110 64 100"), lookup("u:CapBlocker a:tnt"));
        assertEquals(List.of("CapBlocker exploded minecraft:dirt with minecraft:tnt @ 109 64 100",
                "CapBlocker exploded minecraft:glass with minecraft:tnt @ 110 65 100",
                "CapBlocker exploded minecraft:stone with minecraft:tnt @ 111 64 100"), lookup("u:CapBlocker a:explode"));
        assertEquals(List.of("CapBlocker emptied minecraft:lava @ 100 64 100",
                "CapBlocker scooped minecraft:water @ 100 63 104"), lookup("u:CapBlocker a:bucket"));

        // The broken chest keeps its state string and its contents as block-entity NBT.
        Object state = TestServer.query("SELECT d.data FROM ml_block b JOIN ml_blockdata_map d ON d.id = b.meta"
                + " WHERE b.x = 101 AND b.y = 64 AND b.z = 100");
        // The state string is decoded as UTF-8 and includes the chest's default facing.
        assertEquals("minecraft:chest[facing=north]", new String((byte[]) state, StandardCharsets.UTF_8));
        // readNbt turns the stored bytes back into the block entity's tag, whose Items list holds
        // the one stack.
        CompoundTag nbt = BlockStateCapture.readNbt((byte[]) TestServer.query(
                "SELECT nbt FROM ml_block WHERE x = 101 AND y = 64 AND z = 100"));
        CompoundTag item = nbt.getList("Items").get(0);
        assertEquals(List.of(4, "minecraft:diamond", 7), List.of(item.getInt("Slot"), item.getString("id"), item.getInt("count")));
    }

    @Test
    void loggingFlagsAndSkipRulesDropOrKeepRows() {
        ServerLevel level = TestServer.server().overworld();
        ServerPlayer p = TestServer.join("CapFlagger", 0);
        ManasLoggerConfig.Logging cfg = ManasLoggerConfigs.get().Logging;
        try {
            cfg.block = false;
            act(level, p, 200);
            cfg.block = true;
            act(level, p, 210);
            cfg.skipMobActions = false;
            cfg.skipEnvironmentActions = false;
            act(level, p, 220);
        } finally {
            cfg.block = true;
            cfg.skipMobActions = true;
            cfg.skipEnvironmentActions = true;
        }
        // Block rows only once Logging.block is back on; mob and environment rows only once both skips are off.
        assertEquals(List.of("CapFlagger placed minecraft:stone @ 210 64 0",
                "CapFlagger placed minecraft:stone @ 220 64 0"), lookup("u:CapFlagger a:block"));
        // Only round 220 should give the zombie's kill row; in the two earlier rounds
        // skipMobActions was still on.
        List<String> kills = lookup("u:minecraft:zombie a:kill");
        assertTrue(kills.contains("minecraft:zombie killed minecraft:pig with minecraft:mob_attack @ 220 64 1"), kills.toString());
        assertTrue(kills.stream().noneMatch(l -> l.contains("@ 200 ") || l.contains("@ 210 ")), kills.toString());
        // The break with no player is logged under #environment, but only in round 220.
        List<String> breaks = lookup("u:#environment a:-block");
        assertTrue(breaks.contains("#environment broke minecraft:dirt @ 220 64 2"), breaks.toString());
        assertTrue(breaks.stream().noneMatch(l -> l.contains("@ 200 ") || l.contains("@ 210 ")), breaks.toString());
    }

    /** A player places stone, a zombie kills a pig and a block breaks with no player, around x. */
    private static void act(ServerLevel level, ServerPlayer p, int x) {
        // All steps run in one server task around column x, so every row for a round carries that
        // x.
        on(() -> {
            BlockPos pos = new BlockPos(x, 64, 0);
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            BlockEvent.PLACE.invoker().placeBlock(level, pos, Blocks.STONE.defaultBlockState(), p);
            LivingEntity pig = new LivingEntity(EntityType.PIG, level);
            // The pig's position places the kill row at x 64 1, for example 220 64 1.
            pig.setPos(x + 0.5, 64, 1.5);
            LivingEntity zombie = new LivingEntity(EntityType.ZOMBIE, level);
            // The zombie is both the direct and the causing entity, so the row's user is
            // minecraft:zombie and the cause is the damage type.
            EntityEvents.DEATH_EVENT_LAST.invoker().die(pig, new DamageSource("minecraft:mob_attack", zombie, zombie));
            BlockPos dirt = new BlockPos(x, 64, 2);
            level.setBlock(dirt, Blocks.DIRT.defaultBlockState(), 3);
            // With a null player, the break is logged under #environment.
            BlockEvent.BREAK.invoker().breakBlock(level, dirt, Blocks.DIRT.defaultBlockState(), null, null);
            level.setBlock(dirt, AIR, 3);
        });
    }
}

package io.github.jalrovia.manaslogger.mixin;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.ContainerRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hopper transfers. Each item move is logged with user {@code #hopper} at
 * the coordinates and block id of the container on the other side of the
 * transfer.
 *
 * <p>Two hooks:
 * <ol>
 *   <li>{@code ejectItems} — items leaving the hopper (into target). Fires
 *       when {@code ejectItems} actually moved at least one item.</li>
 *   <li>{@code suckInItems} — items entering the hopper (from above).
 *       Same gating.</li>
 * </ol>
 */
@Mixin(HopperBlockEntity.class)
public abstract class MixinHopperBlockEntity {

    /**
     * Pre-call snapshot of the hopper's inventory. Captured at HEAD of
     * each transfer method, consumed at RETURN.
     */
    private static final ThreadLocal<List<ItemStack>> SNAP = new ThreadLocal<>();

    @Inject(
            method = "ejectItems(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/HopperBlockEntity;)Z",
            at = @At("HEAD")
    )
    private static void manaslogger$preEject(Level level, BlockPos pos,
                                             HopperBlockEntity hopper,
                                             CallbackInfoReturnable<Boolean> cir) {
        // SNAP stays unset on the client, so postEject returns early.
        if (level.isClientSide) return;
        if (ManasLogger.buffer() == null) return;
        // The snapshot is taken before vanilla moves anything, so diffAndLog sees the loss.
        SNAP.set(snapshot(hopper));
    }

    @Inject(
            method = "ejectItems(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/entity/HopperBlockEntity;)Z",
            at = @At("RETURN")
    )
    private static void manaslogger$postEject(Level level, BlockPos pos,
                                              HopperBlockEntity hopper,
                                              CallbackInfoReturnable<Boolean> cir) {
        List<ItemStack> snap = SNAP.get();
        // Cleared before any check so a stale snapshot never feeds a later transfer on this
        // thread.
        SNAP.remove();
        if (snap == null) return;
        // Nothing is logged unless ejectItems returned true; the snapshot is discarded either way.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        if (ManasLogger.buffer() == null) return;
        // Destination: the block the hopper faces (DOWN if the state has
        // no facing property).
        BlockState state = level.getBlockState(pos);
        Direction facing = state.hasProperty(HopperBlock.FACING)
                ? state.getValue(HopperBlock.FACING)
                : Direction.DOWN;
        BlockPos destPos = pos.relative(facing);
        // The destination block is read after the transfer has run.
        String destBlock = blockIdAt(level, destPos);
        String worldId = level.dimension().location().toString();
        // push = true: the hopper is the source, so the items it lost become positive counts.
        diffAndLog(snap, hopper, true, destPos, destBlock, worldId, Action.HOPPER_PUSH);
    }

    @Inject(
            method = "suckInItems(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/entity/Hopper;)Z",
            at = @At("HEAD")
    )
    private static void manaslogger$preSuck(Level level, Hopper dest,
                                            CallbackInfoReturnable<Boolean> cir) {
        if (level.isClientSide) return;
        if (ManasLogger.buffer() == null) return;
        // Hopper implementations other than HopperBlockEntity are not snapshotted, so postSuck
        // skips them.
        if (!(dest instanceof HopperBlockEntity hbe)) return;
        SNAP.set(snapshot(hbe));
    }

    @Inject(
            method = "suckInItems(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/block/entity/Hopper;)Z",
            at = @At("RETURN")
    )
    private static void manaslogger$postSuck(Level level, Hopper dest,
                                             CallbackInfoReturnable<Boolean> cir) {
        List<ItemStack> snap = SNAP.get();
        SNAP.remove();
        if (snap == null) return;
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        if (ManasLogger.buffer() == null) return;
        if (!(dest instanceof HopperBlockEntity hbe)) return;
        // Source: the block directly above the hopper.
        BlockPos srcPos = hbe.getBlockPos().above();
        String srcBlock = blockIdAt(level, srcPos);
        String worldId = level.dimension().location().toString();
        // push = false: items the hopper gained are logged as positive counts.
        diffAndLog(snap, hbe, false, srcPos, srcBlock, worldId, Action.HOPPER_PULL);
    }

    /** Snapshot every slot of a hopper. */
    private static List<ItemStack> snapshot(HopperBlockEntity hopper) {
        int n = hopper.getContainerSize();
        List<ItemStack> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(hopper.getItem(i).copy());
        return out;
    }

    /**
     * Compute {@code post − pre} of the hopper's contents per item id and
     * enqueue one row per positive count. {@code push = true} negates each
     * delta because the hopper is the source, so items it lost are logged
     * as positive counts.
     */
    private static void diffAndLog(List<ItemStack> snap, HopperBlockEntity hopper,
                                   boolean push, BlockPos logPos, String containerBlock,
                                   String worldId, Action action) {
        Map<String, Integer> delta = new HashMap<>();
        // Uses the smaller size in case the container size differs from the snapshot.
        int n = Math.min(snap.size(), hopper.getContainerSize());
        for (int i = 0; i < n; i++) {
            ItemStack before = snap.get(i);
            ItemStack after = hopper.getItem(i);
            // Counts are summed per item id across all slots, so stacks shifting between slots
            // cancel out and item data is ignored. Example: iron 5 before and 4 after gives −1,
            // which a push logs as 1.
            if (!before.isEmpty()) {
                delta.merge(itemId(before.getItem()), -before.getCount(), Integer::sum);
            }
            if (!after.isEmpty()) {
                delta.merge(itemId(after.getItem()), after.getCount(), Integer::sum);
            }
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Integer> e : delta.entrySet()) {
            int d = e.getValue();
            int count = push ? -d : d;
            // Zero and opposite-sign totals are dropped. On a push, an id the hopper gained is
            // never logged.
            if (count <= 0) continue;
            ManasLogger.enqueue(new ContainerRow(
                    now, "#hopper", worldId,
                    logPos.getX(), logPos.getY(), logPos.getZ(),
                    containerBlock, e.getKey(), count, action));
        }
    }

    private static String itemId(Item item) {
        ResourceLocation r = BuiltInRegistries.ITEM.getKey(item);
        // Items or blocks with no registry key fall back to "minecraft:air".
        return r != null ? r.toString() : "minecraft:air";
    }

    private static String blockIdAt(Level level, BlockPos pos) {
        ResourceLocation r = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return r != null ? r.toString() : "minecraft:air";
    }
}

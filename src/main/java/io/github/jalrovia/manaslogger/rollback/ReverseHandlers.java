package io.github.jalrovia.manaslogger.rollback;

import io.github.jalrovia.manaslogger.api.Action;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-action-type reverse application. Each handler:
 *   - mutates world state for the row's position (best-effort)
 *   - for CONTAINER_TRANSACTION additionally mutates the container's inventory.
 *
 * Returns true if the row was applied successfully, false if it couldn't be
 * applied (e.g. unknown block id or missing container). The engine's caller flips
 * {@code rolled_back} accordingly.
 */
public class ReverseHandlers {
    private static final Logger LOG = LoggerFactory.getLogger("manaslogger.rollback");
    private static final int FLAGS = Block.UPDATE_ALL; // update neighbours + send to clients

    /**
     * Apply one row. {@code kind} is the rollback direction:
     *   - ROLLBACK → reverse the action (remove placed, restore broken, etc.)
     *   - RESTORE  → re-apply the action (place what was removed, break what was placed)
     */
    public static boolean apply(ServerLevel level, RollbackRow row, RollbackSession.Kind kind) {
        // Each ROLLBACK branch undoes what the action did and each RESTORE branch redoes it. The
        // cases must match the ones that reversible() accepts.
        return switch (row.action()) {
            case BLOCK_PLACE -> kind == RollbackSession.Kind.ROLLBACK
                    ? setAir(level, row)
                    : setBlockFromMaterial(level, row);
            // All three actions removed a block, so rollback puts back the recorded state and NBT.
            case BLOCK_BREAK, BLOCK_EXPLODE, TENSURA_SKILL_GRIEF -> kind == RollbackSession.Kind.ROLLBACK
                    ? restoreBlock(level, row)
                    : setAir(level, row);
            // The fill took a block away, so rollback sets the material block again.
            case BUCKET_FILL -> kind == RollbackSession.Kind.ROLLBACK ? setBlockFromMaterial(level, row) : setAir(level, row);
            // Mirror of BUCKET_FILL: the empty placed a block, so rollback clears it.
            case BUCKET_EMPTY -> kind == RollbackSession.Kind.ROLLBACK ? setAir(level, row) : setBlockFromMaterial(level, row);
            case CONTAINER_TRANSACTION -> applyContainerTransaction(level, row, kind);
            // Unhandled actions report failure, so their rolled_back flag is never flipped.
            default -> false;
        };
    }

    /** True if this action is reversible at all. Used to filter out rows the engine can't reverse. */
    public static boolean reversible(Action a) {
        // Rows rejected here are dropped before a job is built and never reach apply().
        return switch (a) {
            case BLOCK_PLACE, BLOCK_BREAK, BLOCK_EXPLODE, TENSURA_SKILL_GRIEF,
                 BUCKET_FILL, BUCKET_EMPTY, CONTAINER_TRANSACTION -> true;
            default -> false;
        };
    }

    // ----- handlers -----

    private static boolean setAir(ServerLevel level, RollbackRow row) {
        BlockPos pos = new BlockPos(row.x(), row.y(), row.z());
        // setBlock returns false when the position already holds that state or cannot be changed.
        // The row then stays unflipped.
        return level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
    }

    private static boolean setBlockFromMaterial(ServerLevel level, RollbackRow row) {
        BlockPos pos = new BlockPos(row.x(), row.y(), row.z());
        Block block = blockFromId(row.materialName());
        // An unknown or unparsable id counts as a failed row.
        if (block == null) return false;
        return level.setBlock(pos, block.defaultBlockState(), FLAGS);
    }

    /**
     * Prefers the exact recorded state. If it is missing or unparsable, the material's default
     * state is used.
     */
    private static boolean restoreBlock(ServerLevel level, RollbackRow row) {
        BlockPos pos = new BlockPos(row.x(), row.y(), row.z());
        // Prefer exact blockState; fall back to material anchor.
        BlockState state = null;
        if (row.blockState() != null) {
            state = BlockStateCapture.parseState(level, row.blockState());
        }
        if (state == null) {
            Block block = blockFromId(row.materialName());
            if (block == null) return false;
            state = block.defaultBlockState();
        }
        // NBT is applied only after placement, because the block entity exists only once the block
        // is set.
        boolean placed = level.setBlock(pos, state, FLAGS);
        if (!placed) return false;
        // Layer tile-entity NBT if present.
        if (row.nbt() != null) {
            CompoundTag tag = BlockStateCapture.readNbt(row.nbt());
            if (tag != null) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be != null) {
                    try {
                        // Only the custom data is loaded. The captured id and position are
                        // ignored, so the entity stays at pos.
                        be.loadCustomOnly(tag, level.registryAccess());
                        be.setChanged();
                    } catch (Exception e) {
                        LOG.warn("Failed to restore tile-entity NBT at {}: {}", pos, e.toString());
                    }
                }
            }
        }
        return true;
    }

    private static boolean applyContainerTransaction(ServerLevel level, RollbackRow row, RollbackSession.Kind kind) {
        BlockPos pos = new BlockPos(row.x(), row.y(), row.z());
        BlockEntity be = level.getBlockEntity(pos);
        // A missing container makes the row fail, so its flag stays as it was.
        if (!(be instanceof Container container)) {
            // The container is gone; nothing to reverse here.
            LOG.info("Container transaction reversal at {} skipped: no container BlockEntity present", pos);
            return false;
        }
        Item item = itemFromId(row.itemId());
        if (item == null) return false;

        // Sign convention: positive amount = items went INTO container. To undo on ROLLBACK,
        // we extract. To redo on RESTORE, we insert. Negative case mirrors.
        int signedDelta = row.amount();
        // Example: amount +5 with ROLLBACK removes 5 and with RESTORE adds 5. Amount -3 with
        // ROLLBACK adds 3 and with RESTORE removes 3.
        boolean addToContainer = kind == RollbackSession.Kind.ROLLBACK ? (signedDelta < 0) : (signedDelta > 0);
        int abs = Math.abs(signedDelta);
        // Nothing to move, but the row still counts as applied.
        if (abs == 0) return true;

        if (addToContainer) {
            ItemStack stack = new ItemStack(item, abs);
            // Placement via the vanilla HopperBlockEntity helper. A leftover that does not fit fails
            // the row, so its flag stays as it was.
            if (!HopperBlockEntity.addItem(null, container, stack, null).isEmpty()) return false;
        } else {
            removeFromContainer(container, item, abs);
        }
        return true;
    }

    /**
     * Takes from slots in index order until the amount is met. If fewer items are present, it
     * removes what exists and stops there.
     */
    private static void removeFromContainer(Container container, Item item, int amount) {
        int remaining = amount;
        for (int i = 0; i < container.getContainerSize() && remaining > 0; i++) {
            ItemStack slot = container.getItem(i);
            if (slot.isEmpty() || slot.getItem() != item) continue;
            int take = Math.min(remaining, slot.getCount());
            slot.shrink(take);
            remaining -= take;
            // Emptied slots are replaced with the shared EMPTY stack.
            if (slot.isEmpty()) container.setItem(i, ItemStack.EMPTY);
        }
        // Marked changed even when nothing matched.
        container.setChanged();
    }

    // ----- id → object helpers (never throw) -----

    private static Block blockFromId(String id) {
        if (id == null) return null;
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        Block block = BuiltInRegistries.BLOCK.get(rl);
        // The registry returns air for unknown ids, so air is accepted only when asked for
        // literally. Example: "air" parses to minecraft:air but fails the literal check, so it
        // returns null.
        return block == Blocks.AIR && !("minecraft:air".equals(id)) ? null : block;
    }

    private static Item itemFromId(String id) {
        if (id == null) return null;
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return null;
        Item item = BuiltInRegistries.ITEM.get(rl);
        // Same air rule as blockFromId, applied to the item registry.
        return item == Items.AIR && !("minecraft:air".equals(id)) ? null : item;
    }
}

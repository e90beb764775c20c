// Stand-in for Minecraft's HopperBlockEntity: 5 slots; every 8 ticks after a move it pushes one item into the
// container it faces and pulls one from the container above. The static methods are the mixin's targets.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity implements Hopper {
    private int cooldownTime;

    public HopperBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 5); }

    @Override public double getLevelX() { return worldPosition.getX() + 0.5; }

    @Override public double getLevelY() { return worldPosition.getY() + 0.5; }

    @Override public double getLevelZ() { return worldPosition.getZ() + 0.5; }

    /** Called by the level on every tick. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldownTime > 0) return;
        hopper.cooldownTime = 0;
        if (state.hasProperty(HopperBlock.ENABLED) && !state.getValue(HopperBlock.ENABLED)) return;
        boolean moved = !hopper.isEmpty() && ejectItems(level, pos, hopper);
        if (!isFull(hopper)) moved |= suckInItems(level, hopper);
        if (moved) {
            hopper.cooldownTime = 8;
            hopper.setChanged();
        }
    }

    private static boolean isFull(Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty() || s.getCount() < s.getMaxStackSize()) return false;
        }
        return true;
    }

    /**
     * Only block entities count here, while the game also finds containers in entities at the
     * position, such as chest minecarts.
     */
    private static Container containerAt(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Container c ? c : null;
    }

    /** Moves one item into the container the hopper faces. */
    public static boolean ejectItems(Level level, BlockPos pos, HopperBlockEntity hopper) {
        BlockState state = level.getBlockState(pos);
        Direction facing = state.hasProperty(HopperBlock.FACING) ? state.getValue(HopperBlock.FACING) : Direction.DOWN;
        Container target = containerAt(level, pos.relative(facing));
        return target != null && moveOne(hopper, target, facing.getOpposite());
    }

    /** Pulls one item from the container above the hopper. */
    public static boolean suckInItems(Level level, Hopper hopper) {
        // Only a container above is drawn from, while the game also picks up item entities lying
        // on top of the hopper.
        Container source = containerAt(level,
                BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ()));
        return source != null && moveOne(source, hopper, Direction.UP);
    }

    private static boolean moveOne(Container from, Container to, Direction side) {
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack stack = from.getItem(i);
            if (stack.isEmpty()) continue;
            if (addItem(from, to, stack.copyWithCount(1), side).isEmpty()) {
                stack.shrink(1);
                if (stack.isEmpty()) from.setItem(i, ItemStack.EMPTY);
                from.setChanged();
                return true;
            }
        }
        return false;
    }

    /** Inserts stack into to (merging, then empty slots) and returns what did not fit. */
    public static ItemStack addItem(Container from, Container to, ItemStack stack, Direction side) {
        // The side argument is ignored, so no face rules of sided containers apply, and a target
        // hopper gets no cooldown when it receives its first item, unlike in the game.
        boolean changed = false;
        for (int i = 0; i < to.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = to.getItem(i);
            if (slot.isEmpty()) {
                int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                to.setItem(i, stack.split(n));
                changed = true;
            } else if (ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(n);
                stack.shrink(n);
                changed = true;
            }
        }
        if (changed) to.setChanged();
        return stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}

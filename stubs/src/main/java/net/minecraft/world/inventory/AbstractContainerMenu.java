// Stand-in for Minecraft's AbstractContainerMenu: slots over containers and the stack carried by the cursor.
// clicked() does PICKUP (take, place, merge or swap with the carried stack) and QUICK_MOVE (quickMoveStack).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    /** Moves the stack in slot index to the other part of the menu; returns a copy of what was there. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    /** button 0 = left click (whole stack), 1 = right click (half / one). */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        if (type == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
            return;
        }
        if (type != ClickType.PICKUP) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (inSlot.isEmpty()) return;
            carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
            slot.set(inSlot);
        } else if (inSlot.isEmpty()) {
            slot.set(carried.split(button == 0 ? carried.getCount() : 1));
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            int n = Math.min(button == 0 ? carried.getCount() : 1, inSlot.getMaxStackSize() - inSlot.getCount());
            inSlot.grow(n);
            carried.shrink(n);
            slot.set(inSlot);
        } else {
            slot.set(carried);
            carried = inSlot;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /** Puts stack into slots [start, end): first onto same items, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end) {
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = start; i < end && !stack.isEmpty(); i++) {
                Slot s = slots.get(i);
                ItemStack in = s.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int n = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                    if (n <= 0) continue;
                    in.grow(n);
                    stack.shrink(n);
                    s.set(in);
                } else if (pass == 1 && in.isEmpty()) {
                    s.set(stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
                }
            }
        }
        return stack.getCount() != before;
    }

    /** Moves slot index's stack into [start, end); clears the slot when all of it moved. */
    protected ItemStack moveSlot(int index, int start, int end) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        if (!moveItemStackTo(stack, start, end)) return ItemStack.EMPTY;
        slot.set(stack);
        return copy;
    }
}

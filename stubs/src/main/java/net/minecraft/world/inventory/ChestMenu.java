// Stand-in for Minecraft's ChestMenu: the container's slots first, then the player's 36 inventory slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final int containerSlots;

    public ChestMenu(Inventory playerInventory, Container container) {
        containerSlots = container.getContainerSize();
        for (int i = 0; i < containerSlots; i++) addSlot(new Slot(container, i));
        for (int i = 9; i < 36; i++) addSlot(new Slot(playerInventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(playerInventory, i));
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // The game fills player slots from the end backwards; this stub goes front to back.
        return index < containerSlots ? moveSlot(index, containerSlots, slots.size()) : moveSlot(index, 0, containerSlots);
    }
}

// Stand-in for Minecraft's InventoryMenu: the player's own inventory (slots 0-26 the main part, 27-35 the hotbar).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        return index < 27 ? moveSlot(index, 27, 36) : moveSlot(index, 0, 27);
    }
}

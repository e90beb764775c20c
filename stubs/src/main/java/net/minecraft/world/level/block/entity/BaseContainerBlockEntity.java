// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity holding item slots, saved as "Items".
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }

    @Override public ItemStack getItem(int slot) { return items[slot]; }

    /**
     * A null stack is stored as empty here, while the game's item lists reject null.
     */
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        List<CompoundTag> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("Slot", i);
            // Only the id and the count are written, while the game also saves each stack's
            // components.
            t.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(items[i].getItem())));
            t.putInt("count", items[i].getCount());
            list.add(t);
        }
        tag.putList("Items", list);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        Arrays.fill(items, ItemStack.EMPTY);
        for (CompoundTag t : tag.getList("Items")) {
            int slot = t.getInt("Slot");
            if (slot < 0 || slot >= items.length) continue;
            items[slot] = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(t.getString("id"))),
                    t.getInt("count"));
        }
    }
}

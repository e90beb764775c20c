// Stand-in for Minecraft's LivingEntity: held items and item use; completeUsingItem() uses up one of the item in use.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }

    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
        usedHand = hand;
    }

    public ItemStack getUseItem() { return useItem; }

    /**
     * The game runs the item's finishUsingItem and hands back its result; this stub just removes
     * one item, clearing an emptied hand.
     */
    public void completeUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.shrink(1);
            if (useItem.isEmpty()) setItemInHand(usedHand, ItemStack.EMPTY);
        }
        useItem = ItemStack.EMPTY;
    }
}

/*
 * Records item drops by server-side players. register hooks onDrop into Architectury's drop-item
 * event, and onDrop builds an ItemRow from the player's block position, dimension, item registry
 * id and stack count, then queues it through ManasLogger.enqueue. Every path returns pass, so
 * logging never alters the drop.
 */
package io.github.jalrovia.manaslogger.event.item;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.PlayerEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.ItemRow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemListener {

    public static void register() {
        PlayerEvent.DROP_ITEM.register(ItemListener::onDrop);
    }

    /**
     * Client-side players, a null ManasLogger.buffer() and empty stacks produce no row.
     */
    private static EventResult onDrop(Player player, ItemEntity entity) {
        if (!(player instanceof ServerPlayer sp)) return EventResult.pass();
        if (ManasLogger.buffer() == null) return EventResult.pass();
        ItemStack stack = entity.getItem();
        if (stack.isEmpty()) return EventResult.pass();
        BlockPos pos = sp.blockPosition();
        // A null registry key is written as minecraft:air so the row always has an item id. The
        // position stored is the player's, not the dropped entity's.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation worldId = sp.serverLevel().dimension().location();

        ManasLogger.enqueue(new ItemRow(
                System.currentTimeMillis(),
                sp.getName().getString(), worldId.toString(),
                pos.getX(), pos.getY(), pos.getZ(),
                itemId != null ? itemId.toString() : "minecraft:air",
                stack.getCount(), Action.ITEM_DROP));
        return EventResult.pass();
    }
}

// Stand-in for Architectury's PlayerEvent: join, quit, dimension change, bucket use, item drop, menus.
package dev.architectury.event.events.common;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * Architectury's PlayerEvent declares more events, such as PLAYER_RESPAWN and PICKUP_ITEM_PRE;
 * this stub has only these seven.
 */
public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = EventFactory.createLoop(PlayerJoin.class);
    Event<PlayerQuit> PLAYER_QUIT = EventFactory.createLoop(PlayerQuit.class);
    Event<ChangeDimension> CHANGE_DIMENSION = EventFactory.createLoop(ChangeDimension.class);
    Event<FillBucket> FILL_BUCKET = EventFactory.createCompoundEventResult(FillBucket.class);
    Event<DropItem> DROP_ITEM = EventFactory.createEventResult(DropItem.class);
    Event<OpenMenu> OPEN_MENU = EventFactory.createLoop(OpenMenu.class);
    Event<CloseMenu> CLOSE_MENU = EventFactory.createLoop(CloseMenu.class);

    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    interface PlayerQuit {
        void quit(ServerPlayer player);
    }

    interface ChangeDimension {
        void change(ServerPlayer player, ResourceKey<Level> oldLevel, ResourceKey<Level> newLevel);
    }

    interface FillBucket {
        CompoundEventResult<ItemStack> fill(Player player, Level level, ItemStack stack, HitResult target);
    }

    interface DropItem {
        EventResult drop(Player player, ItemEntity entity);
    }

    interface OpenMenu {
        void open(Player player, AbstractContainerMenu menu);
    }

    interface CloseMenu {
        void close(Player player, AbstractContainerMenu menu);
    }
}

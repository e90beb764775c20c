package io.github.jalrovia.manaslogger.event.container;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;
import dev.architectury.event.events.common.PlayerEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.ContainerRow;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Logs every non-inventory container open and close.
 *
 * <p>Keyed to the container's <em>block</em>: the position is the block the player last
 * right-clicked with the main hand, falling back to the player's own position. The container
 * block and the open menu's Java class are both recorded in the container label as
 * {@code block (Class)}, e.g. {@code minecraft:barrel (BarrelMenu)}.
 */
public class ContainerListener {

  /** Last main-hand-clicked block, recorded on right-click. */
  private static final Map<UUID, BlockPos> LAST_CLICK = new ConcurrentHashMap<>();
  /** The container's position + block id + menu class, for the close event. */
  private static final Map<UUID, BlockPos> OPEN_POS = new ConcurrentHashMap<>();
  /**
   * Filled together with OPEN_POS in onOpen and cleared together on close and quit, so the three
   * maps describe the same open container.
   */
  private static final Map<UUID, String> OPEN_BLOCK = new ConcurrentHashMap<>();
  private static final Map<UUID, String> OPEN_MENU = new ConcurrentHashMap<>();

  public static void register() {
    // Remember which block was clicked so the open is keyed to the container's block, not
    // the player's position.
    InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) -> {
      // Only main-hand, server-side clicks are kept, so an off-hand click on the same use cannot
      // overwrite the position.
      if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
        // Stored as an immutable copy, because the event may pass a mutable position that changes
        // after the callback returns.
        LAST_CLICK.put(sp.getUUID(), pos.immutable());
      }
      return EventResult.pass();
    });
    PlayerEvent.OPEN_MENU.register(ContainerListener::onOpen);
    PlayerEvent.CLOSE_MENU.register(ContainerListener::onClose);
    // Clearing all four maps on quit keeps them from holding one entry for every player who ever
    // joined.
    PlayerEvent.PLAYER_QUIT.register(player -> {
      LAST_CLICK.remove(player.getUUID());
      OPEN_POS.remove(player.getUUID());
      OPEN_BLOCK.remove(player.getUUID());
      OPEN_MENU.remove(player.getUUID());
    });
  }

  /** Position of the currently-open container for this player, or null. */
  public static BlockPos openPos(UUID playerId) {
    return OPEN_POS.get(playerId);
  }

  /** Block id of the currently-open container for this player, or null. */
  public static String openBlock(UUID playerId) {
    return OPEN_BLOCK.get(playerId);
  }

  /** Java menu class of the currently-open container for this player, or null. */
  public static String openMenu(UUID playerId) {
    return OPEN_MENU.get(playerId);
  }

  /**
   * Formats a container label as {@code block (MenuClass)}, e.g.
   * {@code minecraft:barrel (BarrelMenu)}; a missing menu class falls back to the bare block
   * id.
   */
  public static String formatContainer(String blockId, String menuClass) {
    // getSimpleName() is empty for an anonymous menu class, so such a menu is logged as the bare
    // block id, e.g. "minecraft:chest".
    return (menuClass == null || menuClass.isEmpty()) ? blockId : blockId + " (" + menuClass + ")";
  }

  private static void onOpen(Player player, AbstractContainerMenu menu) {
    // The player's own inventory menu is neither logged nor stored.
    if (menu instanceof InventoryMenu) {
      return;
    }
    if (player instanceof ServerPlayer sp) {
      // The click is taken out here, so a later open without a new main-hand click (a trade, a
      // minecart) does not reuse this position. With no click recorded, the block at the player's
      // feet is used.
      BlockPos clicked = LAST_CLICK.remove(sp.getUUID());
      BlockPos pos = clicked != null ? clicked : sp.blockPosition();
      BlockState state = sp.serverLevel().getBlockState(pos);
      ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
      String blockName = blockId != null ? blockId.toString() : "minecraft:air";
      String menuClass = menu.getClass().getSimpleName();
      // The maps must be filled before log(), which reads them to build the open row.
      OPEN_POS.put(sp.getUUID(), pos);
      OPEN_BLOCK.put(sp.getUUID(), blockName);
      OPEN_MENU.put(sp.getUUID(), menuClass);
      log(player, Action.CONTAINER_OPEN);
    }
  }

  private static void onClose(Player player, AbstractContainerMenu menu) {
    if (menu instanceof InventoryMenu) {
      return;
    }
    // Logging must come before the removals below. Otherwise the close row would fall back to the
    // player's position and drop the menu class.
    log(player, Action.CONTAINER_CLOSE);
    if (player instanceof ServerPlayer sp) {
      OPEN_POS.remove(sp.getUUID());
      OPEN_BLOCK.remove(sp.getUUID());
      OPEN_MENU.remove(sp.getUUID());
    }
  }

  private static void log(Player player, Action action) {
    // Nothing is logged for non-server players or while no buffer exists.
    if (!(player instanceof ServerPlayer sp) || ManasLogger.buffer() == null) {
      return;
    }
    // With no open recorded, e.g. a close without a matching open, the player's position and the
    // block there are used.
    BlockPos pos = OPEN_POS.getOrDefault(sp.getUUID(), sp.blockPosition());
    String blockName = OPEN_BLOCK.get(sp.getUUID());
    if (blockName == null) {
      BlockState state = sp.serverLevel().getBlockState(pos);
      ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
      blockName = blockId != null ? blockId.toString() : "minecraft:air";
    }
    // Skip an air block.
    if ("minecraft:air".equals(blockName)) {
      return;
    }
    // A null menu class gives the bare block id.
    String containerLabel = formatContainer(blockName, OPEN_MENU.get(sp.getUUID()));
    ResourceLocation worldId = sp.serverLevel().dimension().location();
    ManasLogger.enqueue(new ContainerRow(
        System.currentTimeMillis(), sp.getName().getString(), worldId.toString(),
        pos.getX(), pos.getY(), pos.getZ(), containerLabel, null, 0, action));
  }
}

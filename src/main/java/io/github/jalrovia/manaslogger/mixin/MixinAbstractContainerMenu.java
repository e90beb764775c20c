package io.github.jalrovia.manaslogger.mixin;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.ContainerRow;
import io.github.jalrovia.manaslogger.event.container.ContainerListener;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla-fed player-menu transactions. Captures every non-player-inventory
 * slot on PRE-click as an {@link ItemStack} snapshot, then diffs against
 * post-click state for each slot that changed. A slot whose item stayed the
 * same is logged as one count delta; a slot whose item changed is logged as
 * the old stack going out and the new stack coming in. Only fires for
 * {@link ServerPlayer} interactions.
 */
@Mixin(AbstractContainerMenu.class)
public abstract class MixinAbstractContainerMenu {

    /** Pre-click snapshot — null means "did not capture, skip work". */
    private static final ThreadLocal<Map<Integer, ItemStack>> SNAP = new ThreadLocal<>();

    /**
     * Runs at HEAD, before vanilla applies the click, so the snapshot holds the pre-click
     * contents. postClick on the same thread picks it up through SNAP.
     */
    @Inject(
            method = "clicked(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V",
            at = @At("HEAD")
    )
    private void manaslogger$preClick(int slotId, int button, ClickType type,
                                      Player player, CallbackInfo ci) {
        // Client-side menus also run clicked; only server-player clicks are logged.
        if (!(player instanceof ServerPlayer sp)) return;
        // postClick also returns on a null buffer, so a snapshot taken here would go unused.
        if (ManasLogger.buffer() == null) return;
        // Only snapshot when there's an open container session — saves work
        // for normal inventory clicks.
        if (ContainerListener.openPos(sp.getUUID()) == null) return;

        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        Map<Integer, ItemStack> snap = new HashMap<>();
        // Keys are indices into self.slots, so postClick compares each slot with the same slot
        // after the click.
        for (int i = 0; i < self.slots.size(); i++) {
            Slot s = self.slots.get(i);
            // Skip the player's own inventory slots — we only care about
            // the open container.
            if (s.container instanceof Inventory) continue;
            // The copy is required because the click can change the live stack in place. Without
            // it, before and after could be the same object and always match.
            snap.put(i, s.getItem().copy());
        }
        // Every early return above leaves SNAP unset, which makes postClick skip all work.
        SNAP.set(snap);
    }

    @Inject(
            method = "clicked(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V",
            at = @At("RETURN")
    )
    private void manaslogger$postClick(int slotId, int button, ClickType type,
                                       Player player, CallbackInfo ci) {
        Map<Integer, ItemStack> snap = SNAP.get();
        // Cleared right after reading so a snapshot can never carry over into a later click on
        // this thread, even when a return below is taken.
        SNAP.remove();
        if (snap == null) return;
        if (!(player instanceof ServerPlayer sp)) return;
        if (ManasLogger.buffer() == null) return;

        BlockPos pos = ContainerListener.openPos(sp.getUUID());
        String containerBlock = ContainerListener.openBlock(sp.getUUID());
        // If no session position is found after the click, nothing is logged and the snapshot is
        // dropped.
        if (pos == null) return;

        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        long now = System.currentTimeMillis();
        String worldId = sp.serverLevel().dimension().location().toString();
        String userName = sp.getName().getString();
        String menuClass = ContainerListener.openMenu(sp.getUUID());
        // Falls back to the runtime menu class name when the listener has no menu recorded.
        if (menuClass == null) menuClass = self.getClass().getSimpleName();
        String container = ContainerListener.formatContainer(
                containerBlock != null ? containerBlock : "minecraft:air", menuClass);

        for (Map.Entry<Integer, ItemStack> e : snap.entrySet()) {
            int idx = e.getKey();
            // Guards against the slot list being shorter than when the snapshot was taken.
            if (idx >= self.slots.size()) continue;
            ItemStack before = e.getValue();
            ItemStack after = self.slots.get(idx).getItem();
            // matches also compares count, so unchanged slots produce no row.
            if (ItemStack.matches(before, after)) continue;
            // Compute net change for this slot (positive = added to slot,
            // negative = removed).
            if (!before.isEmpty() && !after.isEmpty()
                    && ItemStack.isSameItem(before, after)) {
                // Same item id, count changed.
                int delta = after.getCount() - before.getCount();
                // The delta is zero when only the stack's data changed, not its count. That case
                // logs nothing. Example: 10 dirt becoming 64 dirt gives +54.
                if (delta != 0) {
                    enqueue(now, userName, worldId, pos, container, after.getItem(), delta);
                }
            } else {
                // Different item in slot (or one side empty). Log old out + new in.
                if (!before.isEmpty()) {
                    // Example: 5 stone replaced by 3 dirt logs stone −5, then dirt +3.
                    enqueue(now, userName, worldId, pos, container, before.getItem(), -before.getCount());
                }
                if (!after.isEmpty()) {
                    enqueue(now, userName, worldId, pos, container, after.getItem(), after.getCount());
                }
            }
        }
    }

    private static void enqueue(long time, String userName, String worldId,
                                BlockPos pos, String container, Item item, int delta) {
        // An item with no registry key is logged as "minecraft:air".
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        ManasLogger.enqueue(new ContainerRow(
                time, userName, worldId, pos.getX(), pos.getY(), pos.getZ(),
                container, itemId != null ? itemId.toString() : "minecraft:air",
                delta, Action.CONTAINER_TRANSACTION));
    }
}

package io.github.jalrovia.manaslogger.mixin;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.ItemRow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks finished item use — food / potions / drinkables. Vanilla routes
 * these through {@link LivingEntity}#completeUsingItem so we hook once
 * there instead of per-item-type.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntity {

    /**
     * Hooked at HEAD, so getUseItem is read before the vanilla body of completeUsingItem runs.
     */
    @Inject(
            method = "completeUsingItem()V",
            at = @At("HEAD")
    )
    private void completeUsingItem(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Only server players are logged; other living entities and client-side calls are skipped.
        if (!(self instanceof ServerPlayer player)) return;
        if (ManasLogger.buffer() == null) return;
        ItemStack stack = self.getUseItem();
        // An empty use item produces no row.
        if (stack.isEmpty()) return;

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        BlockPos pos = player.blockPosition();
        // One completed use consumes one item, whatever the stack's count. Example: finishing one
        // bread from a stack of 16 logs 1.
        ManasLogger.enqueue(new ItemRow(
                System.currentTimeMillis(),
                player.getName().getString(),
                player.serverLevel().dimension().location().toString(),
                pos.getX(), pos.getY(), pos.getZ(),
                itemId != null ? itemId.toString() : "minecraft:air",
                1, Action.ITEM_CONSUME));
    }
}

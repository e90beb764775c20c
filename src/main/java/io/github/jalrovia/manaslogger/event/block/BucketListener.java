/*
 * Logs bucket use by server players: BUCKET_FILL when the held item is the empty bucket,
 * BUCKET_EMPTY for any other item. Each row holds a position and a material id. For a fill the
 * material is the block at the target, and for an empty it is derived from the bucket's own item
 * id by bucketContent. The handler always passes and leaves the bucket action itself untouched.
 */
package io.github.jalrovia.manaslogger.event.block;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.events.common.PlayerEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.BlockRow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Eimer-Füllung/-Leerung → {@code BUCKET_FILL}/{@code BUCKET_EMPTY}. Ein leerer Eimer
 * ({@code Items.BUCKET}) bedeutet Füllen, jeder andere Eimer Leeren.
 */
public class BucketListener {
	public static void register() {
		PlayerEvent.FILL_BUCKET.register(BucketListener::onFillBucket);
	}

	private static CompoundEventResult<ItemStack> onFillBucket(final Player player, final Level level, final ItemStack stack, @Nullable final HitResult target) {
		if (!(player instanceof final ServerPlayer sp)) return CompoundEventResult.pass();
		if (!(level instanceof final ServerLevel server)) return CompoundEventResult.pass();
		if (ManasLogger.buffer() == null) return CompoundEventResult.pass();

		// A block hit that is not a miss gives the target position; a null, missed or non-block
		// target falls back to the player's own block position.
		final BlockPos pos = target instanceof final BlockHitResult bhr && bhr.getType() != HitResult.Type.MISS ? bhr.getBlockPos() : sp.blockPosition();
		final boolean fill = stack.getItem() == Items.BUCKET;
		final Action action = fill ? Action.BUCKET_FILL : Action.BUCKET_EMPTY;
		final String material;
		if (fill) {
			// For a fill the material is whatever block sits at pos when the event runs, or
			// minecraft:air when its registry key is null.
			final BlockState state = server.getBlockState(pos);
			final ResourceLocation matId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
			material = matId != null ? matId.toString() : "minecraft:air";
		} else {
			material = bucketContent(stack);
		}
		final ResourceLocation worldId = server.dimension().location();
		ManasLogger.enqueue(new BlockRow(System.currentTimeMillis(), sp.getName().getString(), worldId.toString(), pos.getX(), pos.getY(), pos.getZ(), material, action));
		return CompoundEventResult.pass();
	}

	/** Leitet den Inhalt aus der Item-Id ab: {@code ns:x_bucket} → {@code ns:x}. */
	private static String bucketContent(final ItemStack stack) {
		final ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// An item without a registry key falls back to minecraft:water.
		if (itemId == null) return "minecraft:water";
		final String path = itemId.getPath();
		if (path.endsWith("_bucket")) {
			// Example: minecraft:lava_bucket has path lava_bucket (11 chars); cutting the 7-char
			// suffix leaves lava, giving minecraft:lava.
			return itemId.getNamespace() + ":" + path.substring(0, path.length() - "_bucket".length());
		}
		// Items whose path lacks the suffix are logged under their full item id unchanged.
		return itemId.toString();
	}
}

/*
 * Logs main-hand right-clicks by server players on blocks in the click_loggable tag as BLOCK_CLICK
 * rows, with block id and position but no state or NBT. The cheap checks (hand, side, buffer) run
 * first and the world lookup only after. The handler always passes, so the interaction itself goes
 * on unchanged.
 */
package io.github.jalrovia.manaslogger.event.block;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.BlockRow;
import io.github.jalrovia.manaslogger.data.ManasLoggerBlockTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loggt Rechtsklicks mit der Haupthand auf {@code manaslogger:click_loggable}-Blöcke als
 * {@code BLOCK_CLICK}.
 */
public class BlockClickListener {
	public static void register() {
		InteractionEvent.RIGHT_CLICK_BLOCK.register(BlockClickListener::onRightClick);
	}

	private static EventResult onRightClick(final Player player, final InteractionHand hand, final BlockPos pos, final Direction face) {
		// Events for the off hand are dropped, so only the main-hand event can produce a row.
		if (hand != InteractionHand.MAIN_HAND) return EventResult.pass();
		// Client-side player objects are not ServerPlayer, so only the server side of the event is
		// logged.
		if (!(player instanceof final ServerPlayer sp)) return EventResult.pass();
		if (ManasLogger.buffer() == null) return EventResult.pass();

		final ServerLevel level = sp.serverLevel();
		final BlockState state = level.getBlockState(pos);
		// Blocks outside the tag leave no row; the state is read at the clicked position as it is
		// while the event runs.
		if (!state.is(ManasLoggerBlockTags.CLICK_LOGGABLE)) return EventResult.pass();

		final ResourceLocation matId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		final ResourceLocation worldId = level.dimension().location();
		// A missing registry key is stored as minecraft:air so the material column is never null.
		ManasLogger.enqueue(new BlockRow(System.currentTimeMillis(), sp.getName().getString(), worldId.toString(), pos.getX(), pos.getY(), pos.getZ(), matId != null ? matId.toString() : "minecraft:air", Action.BLOCK_CLICK));
		return EventResult.pass();
	}
}

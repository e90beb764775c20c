/*
 * Turns each server-side block break into one BLOCK_BREAK row on the shared logging queue. The row
 * records who broke the block, where, the block id and its canonical state string. When a block
 * entity is present it also gets that entity's serialized NBT. Every path returns pass, so the
 * handler only observes and never cancels or alters the break.
 */
package io.github.jalrovia.manaslogger.event.block;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.utils.value.IntValue;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.BlockRow;
import io.github.jalrovia.manaslogger.rollback.BlockStateCapture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loggt Blockabbau als {@code BLOCK_BREAK}, mit kanonischem Blockzustand und optionalem
 * Block-Entity-NBT.
 */
public class BlockBreakListener {
	public static void register() {
		BlockEvent.BREAK.register(BlockBreakListener::onBreak);
	}

	private static EventResult onBreak(final LevelAccessor level, final BlockPos pos, final BlockState state, final ServerPlayer player, final IntValue xp) {
		if (!(level instanceof final ServerLevel server)) return EventResult.pass();
		if (ManasLogger.buffer() == null) return EventResult.pass();

		// A null player is recorded under the placeholder user #environment.
		final String user = player != null ? player.getName().getString() : "#environment";
		final ResourceLocation worldId = server.dimension().location();
		final ResourceLocation material = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		final String stateString = BlockStateCapture.toCanonical(state);
		// The block entity is looked up at the broken position while the event runs; a position
		// without one stores null NBT.
		final BlockEntity be = server.getBlockEntity(pos);
		final byte[] nbt = be != null ? BlockStateCapture.captureNbt(be, server) : null;
		// The timestamp is wall-clock milliseconds at enqueue time; the final null fills the slot
		// that ExplosionListener uses for the source entity type.
		ManasLogger.enqueue(new BlockRow(System.currentTimeMillis(), user, worldId.toString(), pos.getX(), pos.getY(), pos.getZ(), material.toString(), stateString, nbt, Action.BLOCK_BREAK, null));
		return EventResult.pass();
	}
}

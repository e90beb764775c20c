/*
 * Records each server-side block placement as a BLOCK_PLACE row with the placer's name, dimension,
 * coordinates and the placed block's registry id. No state string or NBT is stored. The handler
 * always returns pass, so placement is never blocked.
 */
package io.github.jalrovia.manaslogger.event.block;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.BlockRow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Loggt Blockplatzierungen als {@code BLOCK_PLACE}.
 */
public class BlockPlaceListener {
	public static void register() {
		BlockEvent.PLACE.register(BlockPlaceListener::onPlace);
	}

	private static EventResult onPlace(final LevelAccessor level, final BlockPos pos, final BlockState newState, final Entity placer) {
		if (!(level instanceof final ServerLevel server)) return EventResult.pass();
		if (ManasLogger.buffer() == null) return EventResult.pass();

		// Any entity can be the placer, not only players; a null placer is recorded as
		// #environment.
		final String user = placer != null ? placer.getName().getString() : "#environment";
		final ResourceLocation worldId = server.dimension().location();
		final ResourceLocation material = BuiltInRegistries.BLOCK.getKey(newState.getBlock());
		// The id comes from the new state, so the row names the block that was put there.
		ManasLogger.enqueue(new BlockRow(System.currentTimeMillis(), user, worldId.toString(), pos.getX(), pos.getY(), pos.getZ(), material.toString(), Action.BLOCK_PLACE));
		return EventResult.pass();
	}
}

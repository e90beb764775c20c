/*
 * For each server-side detonation, writes one BLOCK_EXPLODE row per non-air block in the
 * explosion's block list. All rows of one explosion share a timestamp, user and source. The user
 * is the indirect source's name or #environment. The source is the direct source's entity type,
 * set only when that entity differs from the indirect one. Each row also carries the canonical
 * block state and any block-entity NBT read at that position.
 */
package io.github.jalrovia.manaslogger.event.block;

import dev.architectury.event.events.common.ExplosionEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.BlockRow;
import io.github.jalrovia.manaslogger.rollback.BlockStateCapture;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Explosion-Detonate → eine {@code BLOCK_EXPLODE}-Zeile pro zerstörtem Block aus
 * {@code explosion.getToBlow()}, mit kanonischem Zustand und optionalem Block-Entity-NBT über
 * {@link io.github.jalrovia.manaslogger.rollback.BlockStateCapture#captureNbt}.
 */
public class ExplosionListener {
	public static void register() {
		ExplosionEvent.DETONATE.register(ExplosionListener::onDetonate);
	}

	private static void onDetonate(final Level level, final Explosion explosion, final List<Entity> affectedEntities) {
		if (!(level instanceof final ServerLevel server)) return;
		if (ManasLogger.buffer() == null) return;

		final String user = resolveUser(explosion);
		final String sourceEntity = resolveSource(explosion);
		// Time and world id are computed once, so all rows from one blast carry the same values
		// and can be grouped.
		final long now = System.currentTimeMillis();
		final String worldId = server.dimension().location().toString();

		for (final BlockPos pos : explosion.getToBlow()) {
			// State is read from the world for each listed position, and positions already air are
			// skipped, so the number of rows can be smaller than the list.
			final BlockState state = server.getBlockState(pos);
			if (state.isAir()) continue; // Luft wird nicht geloggt
			final ResourceLocation matId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
			final String stateString = BlockStateCapture.toCanonical(state);
			final BlockEntity be = server.getBlockEntity(pos);
			// As with breaks, NBT is only captured where a block entity exists, otherwise null.
			final byte[] nbt = be != null ? BlockStateCapture.captureNbt(be, server) : null;
			ManasLogger.enqueue(new BlockRow(now, user, worldId, pos.getX(), pos.getY(), pos.getZ(), matId.toString(), stateString, nbt, Action.BLOCK_EXPLODE, sourceEntity));
		}
	}

	/** Name des indirekten Verursachers, sonst {@code #environment}. */
	private static String resolveUser(final Explosion explosion) {
		final LivingEntity indirect = explosion.getIndirectSourceEntity();
		if (indirect != null) return indirect.getName().getString();
		return "#environment";
	}

	/** Typ-Id der direkten Quelle, falls sie nicht zugleich der indirekte Verursacher ist. */
	private static String resolveSource(final Explosion explosion) {
		final Entity direct = explosion.getDirectSourceEntity();
		// When both sources are one entity, its name is already the user, so its type is left out
		// and the row's source stays null, as it does when there is no direct source.
		if (direct == null || explosion.getDirectSourceEntity() == explosion.getIndirectSourceEntity()) return null;
		final ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType());
		return key != null ? key.toString() : null;
	}
}

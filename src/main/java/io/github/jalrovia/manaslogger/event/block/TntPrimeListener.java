/*
 * Watches every entity added on the server and, for primed TNT only, enqueues one TNT_PRIME row
 * with the fixed material minecraft:tnt. The row uses the entity's block position. The user is the
 * TNT owner's name, or #environment when there is no owner. Every path returns pass, so adding the
 * entity is never stopped.
 */
package io.github.jalrovia.manaslogger.event.block;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.BlockRow;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;

/**
 * TNT-Zündung: jedes hinzugefügte {@link PrimedTnt} wird als {@code TNT_PRIME} auf der
 * Entity-Position mit Material {@code minecraft:tnt} geloggt; Benutzer ist
 * {@link PrimedTnt#getOwner()}, sonst {@code #environment}.
 */
public class TntPrimeListener {
	public static void register() {
		EntityEvent.ADD.register(TntPrimeListener::onAdd);
	}

	private static EventResult onAdd(final Entity entity, final Level level) {
		if (!(level instanceof final ServerLevel server)) return EventResult.pass();
		// This handler runs for every entity added to any level, so any entity that is not primed
		// TNT leaves here before the buffer check.
		if (!(entity instanceof final PrimedTnt tnt)) return EventResult.pass();
		if (ManasLogger.buffer() == null) return EventResult.pass();

		final LivingEntity owner = tnt.getOwner();
		final String user = owner != null ? owner.getName().getString() : "#environment";
		// The row uses the entity's floored block position at the moment it is added, not a stored
		// block coordinate.
		final BlockPos pos = entity.blockPosition();
		final ResourceLocation worldId = server.dimension().location();
		ManasLogger.enqueue(new BlockRow(System.currentTimeMillis(), user, worldId.toString(), pos.getX(), pos.getY(), pos.getZ(), "minecraft:tnt", Action.TNT_PRIME));
		return EventResult.pass();
	}
}

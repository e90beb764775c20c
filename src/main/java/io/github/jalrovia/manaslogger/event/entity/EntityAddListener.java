/*
 * Watches every entity added to a level and logs only those whose type carries one of two entity
 * tags, queueing an EntityRow with a player or cause name, dimension, block position and type id.
 * The hanging tag is tested first, so a type in both tags is logged as HANGING_PLACE. Hanging
 * entities are credited to the nearest player within 5 blocks, and projectiles to their owner.
 * Client levels, a null buffer and untagged types return pass without logging, and every path
 * returns pass.
 */
package io.github.jalrovia.manaslogger.event.entity;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.EntityRow;
import io.github.jalrovia.manaslogger.data.ManasLoggerEntityTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Logs tagged entity additions on the server.
 *
 * <ul>
 *   <li><b>Hanging-loggable</b> → {@link Action#HANGING_PLACE}, attributed to the closest
 *       nearby player.</li>
 *   <li><b>Projectile-loggable</b> → {@link Action#PROJECTILE_LAUNCH}, attributed to the
 *       shooter.</li>
 * </ul>
 *
 * Everything else is skipped.
 */
public class EntityAddListener {

  public static void register() {
    EntityEvent.ADD.register(EntityAddListener::onAdd);
  }

  private static EventResult onAdd(Entity entity, Level level) {
    if (!(level instanceof ServerLevel server) || ManasLogger.buffer() == null) {
      return EventResult.pass();
    }

    final String userName;
    final Action action;
    Holder.Reference<EntityType<?>> holder = entity.getType().builtInRegistryHolder();
    if (holder.is(ManasLoggerEntityTags.HANGING_LOGGABLE)) {
      action = Action.HANGING_PLACE;
      // Credit is based on proximity, not on who placed the entity: a player 4 blocks away is
      // named, one 6 blocks away is not, and with nobody in range the name is #environment.
      userName = closestPlayerWithin(server, entity, 5.0);
    } else if (holder.is(ManasLoggerEntityTags.PROJECTILE_LOGGABLE)) {
      action = Action.PROJECTILE_LAUNCH;
      // A tagged type that is not a Projectile has no owner here, so it is logged as #environment.
      Entity owner = entity instanceof Projectile p ? p.getOwner() : null;
      if (owner instanceof LivingEntity le) {
        userName = le.getName().getString();
      } else if (owner != null) {
        userName = entityIdOf(owner);          // non-living owner
      } else {
        userName = "#environment";             // ownerless
      }
    } else {
      return EventResult.pass();
    }

    ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    BlockPos pos = entity.blockPosition();

    ManasLogger.enqueue(new EntityRow(
        System.currentTimeMillis(),
        userName,
        server.dimension().location().toString(),
        pos.getX(), pos.getY(), pos.getZ(),
        typeId != null ? typeId.toString() : "minecraft:area_effect_cloud",
        null,
        action));
    return EventResult.pass();
  }

  /**
   * Returns the name of the closest player whose position is within {@code radius} blocks of
   * the entity, or {@code "#environment"} if no player is in range.
   */
  private static String closestPlayerWithin(ServerLevel server, Entity entity, double radius) {
    double bx = entity.getX();
    double by = entity.getY();
    double bz = entity.getZ();
    // bestSq starts at the squared radius, so it serves as both the range cutoff and the best
    // distance so far. With radius 5 it is 25: a player offset (3,0,4) gives d = 25 and is
    // accepted through <=, then a player offset (1,0,1) gives d = 2 and replaces it.
    double bestSq = radius * radius;
    ServerPlayer best = null;
    for (ServerPlayer p : server.players()) {
      double dx = p.getX() - bx;
      double dy = p.getY() - by;
      double dz = p.getZ() - bz;
      double d = dx * dx + dy * dy + dz * dz;
      // Using <= means that a later player at exactly the same distance replaces an earlier one.
      if (d <= bestSq) {
        bestSq = d;
        best = p;
      }
    }
    return best != null ? best.getName().getString() : "#environment";
  }

  private static String entityIdOf(Entity e) {
    ResourceLocation r = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
    return r != null ? r.toString() : "#unknown";
  }
}

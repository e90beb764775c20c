package io.github.jalrovia.manaslogger.event.entity;

import dev.architectury.event.EventResult;

import io.github.jalrovia.manascore.skill.api.EntityEvents;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.EntityRow;
import io.github.jalrovia.manaslogger.event.player.DeathEnricher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Logs non-player entity deaths on the server, with the killer, the damage type and the
 * ability resolved by {@link DeathEnricher}.
 *
 * <p>Hooked to {@link EntityEvents#DEATH_EVENT_LAST}. Player deaths are not logged here.
 */
public class KillListener {

  public static void register() {
    EntityEvents.DEATH_EVENT_LAST.register(KillListener::onDeath);
  }

  private static EventResult onDeath(LivingEntity entity, DamageSource source) {
    // Player deaths are excluded here.
    if (entity instanceof Player) {
      return EventResult.pass();
    }
    if (!(entity.level() instanceof ServerLevel server) || ManasLogger.buffer() == null) {
      return EventResult.pass();
    }

    // A null source or a source with no entity is logged as "#environment".
    Entity killer = source != null ? source.getEntity() : null;
    final String userName;
    if (killer instanceof Player p) {
      userName = p.getName().getString();
    } else if (killer != null) {
      userName = entityIdOf(killer);   // non-player killer entity
    } else {
      userName = "#environment";       // no killer entity
    }

    ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
    // A null source gives a null damage type.
    String damageType = damageTypeId(source);
    String ability = DeathEnricher.resolveAbility(source);
    BlockPos pos = entity.blockPosition();

    ManasLogger.enqueue(new EntityRow(
        System.currentTimeMillis(),
        userName,
        server.dimension().location().toString(),
        pos.getX(), pos.getY(), pos.getZ(),
        typeId != null ? typeId.toString() : "minecraft:pig",
        null,
        Action.ENTITY_KILL,
        damageType,
        ability));
    return EventResult.pass();
  }

  /** Registry id of the entity's type, or {@code #unknown}. */
  private static String entityIdOf(Entity e) {
    ResourceLocation r = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
    return r != null ? r.toString() : "#unknown";
  }

  /**
   * The {@code DamageType} registry id, or {@code minecraft:} plus its message id when the
   * type has no key.
   */
  private static String damageTypeId(DamageSource source) {
    if (source == null) {
      return null;
    }
    // A type holder without a registry key falls back to its message id, e.g. msgId "fall" gives
    // "minecraft:fall".
    return source.typeHolder().unwrapKey()
        .map(k -> k.location().toString())
        .orElseGet(() -> "minecraft:" + source.type().msgId());
  }
}

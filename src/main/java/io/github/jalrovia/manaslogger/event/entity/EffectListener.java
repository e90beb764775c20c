/*
 * Listens for effects added to living entities and, for each one that gets through a chain of
 * early exits, queues a SessionRow tagged EFFECT_ADDED with the entity's name, dimension, block
 * position, the cause's name and the effect id. The checks run in order: alive entity, server
 * level with a non-null ManasLogger.buffer(), a non-null effect instance, the configured category
 * filter, then a registry key for the effect. The handler returns pass on every path, so it only
 * observes and never cancels or changes the effect.
 */
package io.github.jalrovia.manaslogger.event.entity;

import dev.architectury.event.EventResult;

import io.github.jalrovia.manascore.network.api.util.Changeable;
import io.github.jalrovia.manascore.skill.api.EntityEvents;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.consumer.SessionRow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Logs mob-effect applications on server-side living entities.
 *
 * <p>Hooked to Manas Core's {@code LIVING_EFFECT_ADDED} event; effects added to entities that
 * are not alive are skipped.
 */
public class EffectListener {

  public static void register() {
    EntityEvents.LIVING_EFFECT_ADDED.register(EffectListener::onEffect);
  }

  private static EventResult onEffect(LivingEntity entity,
      Entity source, Changeable<MobEffectInstance> changeableInstance) {
    if (!entity.isAlive()) {
      return EventResult.pass();
    }
    if (!(entity.level() instanceof ServerLevel server) || ManasLogger.buffer() == null) {
      return EventResult.pass();
    }
    final MobEffectInstance instance = changeableInstance.get();
    if (instance == null) {
      return EventResult.pass();
    }
    MobEffect effect = instance.getEffect().value();
    // The filter string is fetched through ManasLoggerConfigs.get() on every event rather than
    // being held in this class.
    if (!passesFilter(effect, ManasLoggerConfigs.get().Logging.effectFilter)) {
      return EventResult.pass();
    }
    ResourceLocation effectId = BuiltInRegistries.MOB_EFFECT.getKey(effect);
    // An effect with no registry key is dropped rather than being logged under a placeholder id.
    if (effectId == null) {
      return EventResult.pass();
    }
    String userName = nameOf(entity);
    // A self-applied effect (entity == source) records no cause.
    String causeName = (source == null || source == entity) ? null : nameOf(source);
    BlockPos pos = entity.blockPosition();
    ManasLogger.enqueue(new SessionRow(
        System.currentTimeMillis(), userName, server.dimension().location().toString(),
        pos.getX(), pos.getY(), pos.getZ(), Action.EFFECT_ADDED, causeName, effectId.toString()));
    return EventResult.pass();
  }

  /**
   * Filter literals: {@code all} = every effect (incl. beneficial); {@code no-benefit}
   * = harmful + neutral; {@code harm} = harmful only. Blank or unknown values pass everything.
   */
  private static boolean passesFilter(MobEffect effect, String filter) {
    // Matching ignores case, so "HARM" behaves like "harm"; a null or blank filter returns here
    // before the category is read.
    if (filter == null || filter.isBlank() || "all".equalsIgnoreCase(filter)) {
      return true;
    }
    MobEffectCategory cat = effect.getCategory();
    if ("harm".equalsIgnoreCase(filter)) {
      return cat == MobEffectCategory.HARMFUL;
    }
    if ("no-benefit".equalsIgnoreCase(filter)) {
      return cat != MobEffectCategory.BENEFICIAL;
    } // log HARMFUL + NEUTRAL
    // Any other value, for example "harmful", falls through to this line and logs every effect.
    return true;
  }

  /**
   * Players are named by their own name. Other living entities use their custom name only when one
   * is set. Everything else uses its type id, such as minecraft:zombie, or #unknown when the type
   * has no key.
   */
  private static String nameOf(Entity e) {
    if (e instanceof ServerPlayer p) {
      return p.getName().getString();
    }
    if (e instanceof LivingEntity le && le.hasCustomName()) {
      return le.getName().getString();
    }
    ResourceLocation r = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
    return r != null ? r.toString() : "#unknown";
  }
}

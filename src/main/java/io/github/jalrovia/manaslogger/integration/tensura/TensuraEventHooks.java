/*
 * Turns Tensura entity, skill and spirit events and ManasCore skill and race events into log rows
 * queued through ManasLogger.enqueue. Each handler picks an actor (the acting entity where one is
 * given, otherwise the affected one), checks shouldLog against the Integration config, builds a
 * detail string with q, fmtNum and nameOf, and hands it to logIntegration. The skill-grief handler
 * instead writes a BlockRow that captures the block before it changes. Every handler returns
 * EventResult.pass, so logging never cancels or alters the event.
 */
package io.github.jalrovia.manaslogger.integration.tensura;

import dev.architectury.event.EventResult;

import io.github.jalrovia.manascore.race.api.RaceEvents;
import io.github.jalrovia.manascore.skill.api.SkillEvents;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.consumer.BlockRow;
import io.github.jalrovia.manaslogger.consumer.IntegrationRow;
import io.github.jalrovia.manaslogger.rollback.BlockStateCapture;
import io.github.jalrovia.tensura.event.TensuraEntityEvents;
import io.github.jalrovia.tensura.event.TensuraSkillEvents;
import io.github.jalrovia.tensura.event.TensuraSpiritEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Registers logging handlers for Tensura entity, skill and spirit events and
 * for ManasCore skill and race events. Entered only from
 * {@code TensuraIntegration.register()} so this class is never loaded when
 * Tensura is absent.
 */
class TensuraEventHooks {

    static void register() {
        // Energy Drain (target-side). Suppress zeros; resolve actor for listener gating.
        TensuraEntityEvents.ENERGY_DRAIN_EVENT.register((target, drainer, drainType, gainType, amount, percentage) -> {
            // With no drainer, the drain is attributed to the target, so the target's type decides
            // playerOnly gating and its position is logged.
            Entity actor = (drainer != null) ? drainer : target;
            // Written as a negated comparison, so NaN is rejected along with zero and negative
            // amounts.
            if (!(amount.get() > 0)) return EventResult.pass();
            if (!shouldLog(actor, i -> i.energyDrain)) return EventResult.pass();
            // The unit only changes the suffix; for example 12.5 with percentage false gives "12.5
            // energy from "minecraft:zombie"", and 25 with percentage true gives "25%".
            String unit = percentage.get() ? "%" : "";
            double amountValue = amount.get();
            logIntegration(actor, Action.TENSURA_ENERGY_DRAIN,
                    String.format("%s%s energy from %s", fmtNum(amountValue), unit, q(nameOf(target))));
            return EventResult.pass();
        });

        TensuraEntityEvents.AWAKENING_EVENT.register((entity, isHero) -> {
            if (!shouldLog(entity, i -> i.awakening)) return EventResult.pass();
            logIntegration(entity, Action.TENSURA_AWAKENING,
                    isHero.get() ? "to a hero" : "to a demon lord");
            return EventResult.pass();
        });

        TensuraEntityEvents.NAMING_EVENT.register((entity, namer, originalCost, actualCost, namingType, name) -> {
            // An unnamed namer falls back to the named entity itself; the detail uses actualCost,
            // not originalCost.
            Entity actor = (namer != null) ? namer : entity;
            if (!shouldLog(actor, i -> i.naming)) return EventResult.pass();
            logIntegration(actor, Action.TENSURA_NAMING,
                    String.format("%s -> '%s' using %s with the cost of %s",
                            q(nameOf(entity)), name.get(), namingType.get(), fmtNum(actualCost.get())));
            return EventResult.pass();
        });

        TensuraEntityEvents.POSSESSION_EVENT.register((target, possessor) -> {
            Entity actor = (possessor != null) ? possessor : target;
            if (!shouldLog(actor, i -> i.possession)) return EventResult.pass();
            logIntegration(actor, Action.TENSURA_POSSESSION, q(nameOf(target)));
            return EventResult.pass();
        });

        TensuraEntityEvents.SPIRITUAL_HURT_EVENT.register((target, attacker,
                                                           originalAmount, resistPct, amount, source) -> {
            Entity actor = (attacker != null) ? attacker : target;
            if (!shouldLog(actor, i -> i.spiritualHurt)) return EventResult.pass();
            logIntegration(actor, Action.TENSURA_SPIRITUAL_HURT,
                    String.format("%s for %.1f", q(nameOf(target)), amount.get()));
            return EventResult.pass();
        });

        TensuraEntityEvents.INSTANT_TRANSMISSION_EVENT.register((target, teleporter, position, type) -> {
            // A teleporter equal to the target counts as self-teleport, so the detail leaves out
            // the target's name.
            Entity actor = (teleporter != null && teleporter != target) ? teleporter : target;
            if (!shouldLog(actor, i -> i.warp)) return EventResult.pass();
            Vec3 p = position.get();
            // Coordinates are rounded to one decimal, for example (10.25, 64.0, -3.75) becomes
            // "(10.3, 64.0, -3.8)" depending on rounding.
            String coords = String.format("(%.1f, %.1f, %.1f)", p.x, p.y, p.z);
            String detail = (teleporter != null && teleporter != target)
                    ? String.format("%s to %s via %s", q(nameOf(target)), q(coords), q(String.valueOf(type)))
                    : String.format("to %s via %s", q(coords), q(String.valueOf(type)));
            logIntegration(actor, Action.TENSURA_WARP, detail);
            return EventResult.pass();
        });

        TensuraEntityEvents.DIMENSION_TRAVEL_EVENT.register((target, teleporter, dimension) -> {
            Entity actor = (teleporter != null && teleporter != target) ? teleporter : target;
            if (!shouldLog(actor, i -> i.dimensionTravel)) return EventResult.pass();
            // A null dimension key is logged as "?" rather than failing.
            String dim = (dimension != null) ? dimension.location().toString() : "?";
            String detail = (teleporter != null && teleporter != target)
                    ? String.format("%s to %s", q(nameOf(target)), q(dim))
                    : "to " + q(dim);
            logIntegration(actor, Action.TENSURA_DIMENSION_TRAVEL, detail);
            return EventResult.pass();
        });

        TensuraSkillEvents.SKILL_PLUNDER.register((target, plunderer, steal, skill) -> {
            Entity actor = (plunderer != null) ? plunderer : target;
            if (!shouldLog(actor, i -> i.skillPlunder)) return EventResult.pass();
            // A missing skill is logged as "?"; the steal flag is not part of the detail.
            String skillName = (skill.get() != null)
                    ? String.valueOf(skill.get().getRegistryName())
                    : "?";
            logIntegration(actor, Action.TENSURA_SKILL_PLUNDER,
                    String.format("%s from %s", q(skillName), q(nameOf(target))));
            return EventResult.pass();
        });

        TensuraSpiritEvents.SPIRIT_UPDATE.register((owner, element, level) -> {
            // Both wrappers must hold values before getSpiritName is called on the level with the
            // element.
            if (element.get() == null || level.get() == null) return EventResult.pass();
            if (!shouldLog(owner, i -> i.spiritUpdate)) return EventResult.pass();
            logIntegration(owner, Action.TENSURA_SPIRIT_UPDATE,
                    q(level.get().getSpiritName(element.get()).getString()));
            return EventResult.pass();
        });

        TensuraEntityEvents.FORCE_TAME_EVENT.register((target, owner, temporary) -> {
            Entity actor = (owner != null) ? owner : target;
            if (!shouldLog(actor, i -> i.forceTame)) return EventResult.pass();
            // Unlike most other parameters here, temporary is read directly, not through get().
            String detail = temporary
                    ? q(nameOf(target)) + " (temporary)"
                    : q(nameOf(target));
            logIntegration(actor, Action.TENSURA_FORCE_TAME, detail);
            return EventResult.pass();
        });

        // Records the block a skill is about to grief, before it changes.
        TensuraSkillEvents.SKILL_GRIEF_PRE.register((instance, level, owner, x, y, z) -> {
            // Client-side levels are ignored, and unlike the other handlers there is no fallback
            // actor, so ownerless grief is not logged.
            if (!(level instanceof ServerLevel server)) return EventResult.pass();
            if (owner == null) return EventResult.pass();
            if (!shouldLog(owner, i -> i.skillGrief)) return EventResult.pass();

            // Floors the double coordinates to a block, for example (10.7, 64.2, -3.5) gives (10,
            // 64, -4).
            BlockPos pos = BlockPos.containing(x, y, z);
            BlockState state = server.getBlockState(pos);
            // Air is skipped because there is no block to record before the change.
            if (state.isAir()) return EventResult.pass();
            ResourceLocation materialId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String stateString = BlockStateCapture.toCanonical(state);
            BlockEntity be = server.getBlockEntity(pos);
            // NBT is captured only when a block entity exists at the position; otherwise the row
            // carries null.
            byte[] nbt = (be != null) ? BlockStateCapture.captureNbt(be, server) : null;
            String skillId = (instance != null && instance.getSkill() != null)
                    ? String.valueOf(instance.getSkill().getRegistryName())
                    : null;
            // A BlockRow rather than an IntegrationRow stores material, canonical state and NBT;
            // an unregistered block falls back to "minecraft:air", and the skill id is null when
            // unknown.
            ManasLogger.enqueue(new BlockRow(
                    System.currentTimeMillis(),
                    nameOf(owner),
                    server.dimension().location().toString(),
                    pos.getX(), pos.getY(), pos.getZ(),
                    materialId != null ? materialId.toString() : "minecraft:air",
                    stateString,
                    nbt,
                    Action.TENSURA_SKILL_GRIEF,
                    skillId
            ));
            return EventResult.pass(); // do NOT intercept
        });

        SkillEvents.UNLOCK_SKILL.register((instance, owner, message) -> {
            // skillUnlock gates every unlock, including temporary and learnable ones, which also
            // need their own flag below.
            if (!shouldLog(owner, i -> i.skillUnlock)) return EventResult.pass();
            if (instance == null) return EventResult.pass();

            // Temporary wins over learnable, which wins over plain unlock;
            // temporary and learnable unlocks each have their own config flag.
            String skillName = instance.getSkill() != null
                    ? String.valueOf(instance.getSkill().getRegistryName())
                    : "?";
            String detail = "\"" + skillName + "\"";
            boolean fire = true;
            // For example, a temporary skill with mastery -1 still takes this branch, checks only
            // skillTemporary, and logs ""id" temporary".
            if (instance.isTemporarySkill()) {
                fire = shouldLog(owner, i -> i.skillTemporary);
                detail += " temporary";
            } else if (instance.getMastery() < 0) {
                fire = shouldLog(owner, i -> i.skillLearn);
                detail += " as learnable";
            }
            if (!fire) return EventResult.pass();

            logIntegration(owner, Action.MANASCORE_SKILL_UNLOCK, detail);
            return EventResult.pass();
        });

        RaceEvents.SET_RACE.register((newRace, owner, oldRace, syncToClient, syncDataChange, message) -> {
            if (!shouldLog(owner, i -> i.raceSet)) return EventResult.pass();
            // Either race may be null or have no race set; both are shown as "?" so the row is
            // still written.
            String oldR = (oldRace != null && oldRace.getRace() != null)
                    ? String.valueOf(oldRace.getRace().getRegistryName())
                    : "?";
            String newR = (newRace != null && newRace.getRace() != null)
                    ? String.valueOf(newRace.getRace().getRegistryName())
                    : "?";
            logIntegration(owner, Action.MANASCORE_RACE_SET,
                    String.format("to %s (was %s)", q(newR), q(oldR)));
            return EventResult.pass();
        });

        RaceEvents.ACTIVATE_ABILITY.register((race, owner) -> {
            if (!shouldLog(owner, i -> i.raceAbility)) return EventResult.pass();
            String raceName = (race != null && race.getRace() != null)
                    ? String.valueOf(race.getRace().getRegistryName())
                    : "?";
            logIntegration(owner, Action.MANASCORE_RACE_ABILITY, q(raceName));
            return EventResult.pass();
        });
    }

    /**
     * Wraps the text in double quotes without escaping any quotes already inside it.
     */
    private static String q(String s) {
        return "\"" + s + "\"";
    }

    /**
     * Format a double cleanly: whole values render without decimals (50.0
     * → "50") and others with 2-digit precision, trailing zeros trimmed
     * (2.5 → "2.5", 300.25 → "300.25"). Sane default for cost / energy
     * amount formatting.
     */
    private static String fmtNum(double v) {
        // Whole finite values print with no decimals, for example 50.0 gives "50". Infinity is
        // excluded because floor(infinity) equals infinity, and NaN fails the equality, so both go
        // to the two-decimal path.
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return String.format("%.0f", v);
        }
        String s = String.format("%.2f", v);
        // Trailing zeros are trimmed only when the formatted text has a '.', for example 3.999
        // gives "4.00", then "4.", then "4".
        if (s.contains(".")) {
            s = s.replaceAll("0+$", "");
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Lets each handler pass a lambda that reads its own boolean field from the Integration
     * config.
     */
    @FunctionalInterface
    private interface PerEventFlag {
        boolean read(ManasLoggerConfig.Integration cfg);
    }

    /**
     * Gate a potential log: needs an actor, the integration and the per-event
     * flag enabled, and (when playerOnly is set) a player actor.
     */
    private static boolean shouldLog(Entity actor, PerEventFlag perEvent) {
        // Checks run from cheapest to most specific: actor present, master switch, per-event flag,
        // then the player-only filter.
        if (actor == null) return false;
        // The config is read on every call, so flag changes take effect without registering the
        // handlers again.
        ManasLoggerConfig.Integration cfg = ManasLoggerConfigs.get().Integration;
        if (!cfg.enabled) return false;
        if (!perEvent.read(cfg)) return false;
        // playerOnly tests the resolved actor, not the target, so a player draining a mob is
        // logged but a mob draining a player is not.
        if (cfg.playerOnly && !(actor instanceof ServerPlayer)) return false;
        return true;
    }

    private static void logIntegration(Entity actor, Action action, String detail) {
        // Drops the row when the logger buffer is not available yet or there is no actor.
        if (ManasLogger.buffer() == null || actor == null) return;
        String userName = nameOf(actor);
        // An actor outside a ServerLevel is recorded under the overworld id.
        String worldName = (actor.level() instanceof ServerLevel sl)
                ? sl.dimension().location().toString()
                : "minecraft:overworld";
        // The logged position is always the actor's block position, not the target's or the
        // destination's.
        BlockPos pos = actor.blockPosition();
        ManasLogger.enqueue(new IntegrationRow(
                System.currentTimeMillis(),
                userName, worldName,
                pos.getX(), pos.getY(), pos.getZ(),
                detail, action
        ));
    }

    /**
     * Players use their name, named living entities their custom name, and others their entity
     * type id; null means environment and an unregistered type gives "#unknown".
     */
    private static String nameOf(Entity e) {
        if (e == null) return "#environment";
        if (e instanceof ServerPlayer p) return p.getName().getString();
        if (e instanceof LivingEntity le && le.hasCustomName()) return le.getName().getString();
        ResourceLocation r = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return r != null ? r.toString() : "#unknown";
    }
}

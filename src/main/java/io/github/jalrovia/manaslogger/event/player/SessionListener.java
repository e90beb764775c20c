/*
 * Logs player sessions: joins, quits, dimension changes and deaths each become a SessionRow with
 * timestamp, player name, dimension id, block position and an Action, queued through
 * ManasLogger.enqueue and skipped while ManasLogger.buffer() is null. Death rows also carry the
 * causing entity's type id, the damage type id and an ability name from DeathEnricher. Deaths are
 * hooked on the library's last death event and always passed on.
 */
package io.github.jalrovia.manaslogger.event.player;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.PlayerEvent;

import io.github.jalrovia.manascore.skill.api.EntityEvents;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.api.Action;
import io.github.jalrovia.manaslogger.consumer.SessionRow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class SessionListener {

    public static void register() {
        PlayerEvent.PLAYER_JOIN.register(SessionListener::onJoin);
        PlayerEvent.PLAYER_QUIT.register(SessionListener::onQuit);
        PlayerEvent.CHANGE_DIMENSION.register(SessionListener::onDimChange);
        EntityEvents.DEATH_EVENT_LAST.register(SessionListener::onDeath);
    }

    private static void onJoin(ServerPlayer p) {
        enqueue(p, Action.SESSION_JOIN);
    }

    private static void onQuit(ServerPlayer p) {
        enqueue(p, Action.SESSION_QUIT);
    }

    /**
     * Stores the destination dimension id taken from to rather than reading the player's level.
     */
    private static void onDimChange(ServerPlayer p, ResourceKey<Level> from, ResourceKey<Level> to) {
        if (ManasLogger.buffer() == null) {
            return;
        }
        BlockPos pos = p.blockPosition();
        ManasLogger.enqueue(new SessionRow(System.currentTimeMillis(), p.getName().getString(), to.location().toString(), pos.getX(), pos.getY(), pos.getZ(), Action.DIMENSION_CHANGE));
    }

    private static EventResult onDeath(LivingEntity entity, DamageSource source) {
        // Only server players are logged; other living entities pass through untouched.
        if (!(entity instanceof ServerPlayer p)) return EventResult.pass();
        if (ManasLogger.buffer() == null) return EventResult.pass();
        BlockPos pos = p.blockPosition();
        String causer = causerEntityId(source);
        String damageType = damageTypeId(source);
        String ability = DeathEnricher.resolveAbility(source);
        ManasLogger.enqueue(new SessionRow(System.currentTimeMillis(), p.getName().getString(), p.serverLevel().dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ(), Action.SESSION_DEATH, causer, damageType, ability));
        return EventResult.pass();
    }

    /**
     * Prefers the responsible entity and falls back to the direct one, so an arrow's shooter wins
     * over the arrow. With neither entity, or no registry key, returns null.
     */
    private static String causerEntityId(DamageSource source) {
        if (source == null) return null;

        Entity entity = source.getEntity();
        if (entity == null) entity = source.getDirectEntity();
        if (entity == null) return null;

        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return key != null ? key.toString() : null;
    }

    /**
     * Uses the damage type's registry key when the holder has one, such as minecraft:fall;
     * otherwise falls back to minecraft: plus the type's message id.
     */
    private static String damageTypeId(DamageSource source) {
        if (source == null) return null;

        return source.typeHolder().unwrapKey()
                .map(k -> k.location().toString())
                .orElseGet(() -> "minecraft:" + source.type().msgId());
    }

    /**
     * Shared by join and quit, reading the player's current level and position at the moment of
     * the event.
     */
    private static void enqueue(ServerPlayer p, Action action) {
        if (ManasLogger.buffer() == null) {
            return;
        }
        BlockPos pos = p.blockPosition();
        ManasLogger.enqueue(new SessionRow(System.currentTimeMillis(), p.getName().getString(), p.serverLevel().dimension().location().toString(), pos.getX(), pos.getY(), pos.getZ(), action));
    }
}

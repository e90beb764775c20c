/*
 * Serves block inspection: while a player has inspect mode on in InspectorState, an empty main
 * hand clicking a block runs a lookup of logged rows at that position and dimension and sends the
 * rendered results to the player. Queries run on a lazily created fixed pool of daemon threads
 * sized by the Lookup.workerThreads config, and results or errors reach the player via the server
 * thread. Left clicks are cancelled when Inspector.cancelDamageOnLeftClick is set.
 */
package io.github.jalrovia.manaslogger.inspector;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.lookup.Filters;
import io.github.jalrovia.manaslogger.lookup.LookupEngine;
import io.github.jalrovia.manaslogger.lookup.LookupRenderer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

import org.slf4j.LoggerFactory;

public class InspectorListener {

    /**
     * Created on first use and reused for every later lookup.
     */
    private static volatile ExecutorService lookupPool;

    /**
     * Synchronized so two first clicks cannot build two pools. The size is read from config only
     * once, so later config changes do not resize it, and a value below 1 becomes 1.
     */
    private static synchronized ExecutorService lookupPool() {
        if (lookupPool == null) {
            int n = Math.max(1, ManasLoggerConfigs.get().Lookup.workerThreads);
            ThreadFactory factory = r -> {
                Thread t = new Thread(r, "manaslogger-inspector-lookup");
                t.setDaemon(true);
                return t;
            };
            lookupPool = Executors.newFixedThreadPool(n, factory);
        }
        return lookupPool;
    }

    public static void register() {
        InteractionEvent.LEFT_CLICK_BLOCK.register((player, hand, pos, face) ->
                onClick(player, hand, pos, face, false));
        InteractionEvent.RIGHT_CLICK_BLOCK.register((player, hand, pos, face) ->
                onClick(player, hand, pos, face, true));
    }

    private static EventResult onClick(Player player, InteractionHand hand,
                                       BlockPos pos, Direction face, boolean useFaceOffset) {
        // Checks in order: main hand only, server players only, an empty main hand, and inspect
        // mode on; any failed check passes the click on for normal handling.
        if (hand != InteractionHand.MAIN_HAND) return EventResult.pass();
        if (!(player instanceof ServerPlayer sp)) return EventResult.pass();
        if (!player.getMainHandItem().isEmpty()) return EventResult.pass();
        if (ManasLogger.inspectorState() == null
                || !ManasLogger.inspectorState().isInspecting(sp.getUUID())) {
            return EventResult.pass();
        }
        boolean cancelDamage = ManasLoggerConfigs.get().Inspector.cancelDamageOnLeftClick;
        // Right clicks inspect the block placed against the clicked face
        BlockPos target = useFaceOffset && face != null
                ? pos.relative(face) : pos;
        ServerLevel level = sp.serverLevel();
        // The filter is set by the target position and dimension id, with the remaining object
        // fields left null.
        Filters f = new Filters(
                null, null, null,
                null,
                0, target, level.dimension().location().toString(),
                null,
                null,
                null,
                null,
                null
        );
        // The query runs off the server thread, capped at 50 rows; a failure is logged and told to
        // the player. Messages go back through the server thread.
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return new LookupEngine(ManasLogger.database()).run(f, 50);
                    } catch (Exception e) {
                        LoggerFactory.getLogger("manaslogger.lookup").error("Inspector lookup failed", e);
                        throw new CompletionException(e);
                    }
                }, lookupPool())
                .thenApply(rows -> LookupRenderer.render(rows, 1))
                .thenAccept(components -> sp.getServer().execute(() -> {
                    for (Component c : components) sp.sendSystemMessage(c);
                }))
                .exceptionally(t -> {
                    sp.getServer().execute(() -> sp.sendSystemMessage(
                            Component.literal("Lookup failed: " + t.getMessage()).withStyle(ChatFormatting.RED)));
                    return null;
                });
        // Only a left click is cancelled, and only when configured; right clicks always pass, so
        // other handlers still run.
        return (!useFaceOffset && cancelDamage) ? EventResult.interruptFalse() : EventResult.pass();
    }
}

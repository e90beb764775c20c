/*
 * Runs a log search off the server thread. runLookup checks storage, parses the filter text and
 * fills a missing radius origin from the sender. It then queries on a lazily created worker pool,
 * caches the rows for players and renders page 1. Chat output from the async stages is posted back
 * through the server's execute so it is sent on the server thread. NearCommand reuses runLookup,
 * and PageCommand re-renders the rows it caches.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.TextArg;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfig;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.lookup.FilterParser;
import io.github.jalrovia.manaslogger.lookup.Filters;
import io.github.jalrovia.manaslogger.lookup.LookupEngine;
import io.github.jalrovia.manaslogger.lookup.LookupRenderer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/** /manaslogger lookup [filters] — render the filtered log to chat. */
@Command("lookup")
@Permission(value = "manaslogger.command.lookup", permissionLevel = Permission.PermissionLevel.MODERATOR)
public class LookupCommand {

    private static volatile ExecutorService pool;

    /**
     * Synchronized so two first lookups cannot create two pools. The size is computed on every
     * call but used only when the pool is built, and the field is never reset here, so a later
     * workerThreads change does not resize it; a configured 0 or negative value becomes one
     * thread. Threads are daemons so they do not hold the JVM open.
     */
    private static synchronized ExecutorService pool() {
        // NOTE: thread count read at first use from live config.
        int desired = Math.max(1, ManasLoggerConfigs.get().Lookup.workerThreads);
        if (pool == null) {
            pool = Executors.newFixedThreadPool(desired, r -> {
                Thread t = new Thread(r, "manaslogger-lookup"); t.setDaemon(true); return t;
            });
        }
        return pool;
    }

    @Execute
    public boolean lookup(@SenderArg CommandSourceStack stack,
                          @TextArg(value = TextArg.Type.GREEDY_STRING, name = "filters") String filters) {
        runLookup(stack, filters);
        return true;
    }

    /** Public so /near can reuse. */
    public static void runLookup(CommandSourceStack stack, String input) {
        // In degraded mode the bootstrap error is shown if one was recorded, and no query is
        // attempted.
        if (ManasLogger.database() == null) {
            String reason = ManasLogger.lastBootstrapError();
            String suffix = reason != null
                    ? " Cause: " + reason
                    : " Check server log for stack trace.";
            stack.sendSystemMessage(Component.literal(
                    "ManasLogger storage unavailable (degraded mode)." + suffix)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        Filters f;
        try {
            // A parse failure reports the exception message and stops before any query runs.
            f = FilterParser.parse(input);
        } catch (Exception e) {
            stack.sendSystemMessage(Component.literal("Filter parse error: " + e.getMessage())
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // NOTE: if radius > 0 but no origin, default to the sender's position so the walk works.
        if (f.radius() != null && f.radius() > 0 && f.origin() == null) {
            // Filters is rebuilt with every field copied in constructor order and only the origin
            // replaced, so "r:5" from a player standing at 100,64,-20 becomes a 5-block radius
            // around that block. A sender with no entity, such as the console, keeps a null
            // origin.
            if (stack.getEntity() != null) {
                f = new Filters(f.actions(), f.includeUsers(), f.excludeUsers(),
                        f.maxAgeSeconds(), f.radius(), stack.getEntity().blockPosition(),
                        f.world(), f.includeBlocks(), f.excludeBlocks(),
                        f.includeEntities(), f.excludeEntities(), f.rolledBack());
            }
        }
        // Sent synchronously before the async work starts, so the sender gets immediate feedback.
        stack.sendSystemMessage(Component.literal("Searching\u2026").withStyle(ChatFormatting.GRAY));
        final Filters filters = f;
        // The config is captured once, so the row cap and page size come from the same snapshot
        // even if a reload happens mid-lookup.
        final ManasLoggerConfig cfg = ManasLoggerConfigs.get();
        CompletableFuture.supplyAsync(() -> {
            try {
                return new LookupEngine(ManasLogger.database()).run(filters, cfg.Lookup.maxRows);
            } catch (Exception e) {
                LoggerFactory.getLogger("manaslogger.lookup").error("Lookup query failed", e);
                // Wrapping in CompletionException skips the thenAccept stage and routes the
                // failure to exceptionally below.
                throw new CompletionException(e);
            }
        }, pool()).thenAccept(rows -> {
            try {
                if (stack.getEntity() instanceof ServerPlayer sp) {
                    // Only players get cache entries, so console lookups cannot be paged
                    // afterward.
                    ManasLogger.lookupCache().put(sp.getUUID(), filters, rows);
                }
                // Rendering runs on the worker thread and always shows page 1; only the sending
                // below is handed to the server thread.
                List<Component> lines = LookupRenderer.render(rows, 1, cfg.Lookup.pageSize);
                stack.getServer().execute(() -> {
                    for (Component c : lines) stack.sendSystemMessage(c);
                });
            } catch (Exception e) {
                LoggerFactory.getLogger("manaslogger.lookup").error("Lookup render failed", e);
                stack.getServer().execute(() ->
                        stack.sendSystemMessage(Component.literal("Lookup render failed: " + e.getMessage())
                                .withStyle(ChatFormatting.RED)));
            }
        }).exceptionally(t -> {
            // Reached mainly by query failures, since the thenAccept body catches its own
            // exceptions; t is then usually a CompletionException, whose message carries the
            // wrapped exception's class and text.
            LoggerFactory.getLogger("manaslogger.lookup").error("Lookup pipeline failed", t);
            stack.getServer().execute(() ->
                    stack.sendSystemMessage(Component.literal("Lookup failed: " + t.getMessage())
                            .withStyle(ChatFormatting.RED)));
            // Returning null completes the Void chain normally.
            return null;
        });
    }
}

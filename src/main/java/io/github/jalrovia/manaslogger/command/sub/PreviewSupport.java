/*
 * Runs the two-step flow of preview, then confirm, for rollback and restore. preview parses the
 * filter text, fills in defaults and stores the filters as the player's pending session in
 * RollbackEngine. It then searches on a background thread and posts the first page of matches,
 * plus a click-to-confirm footer, back on the server thread. confirm turns that pending session
 * into a running job, and cancel drops it. Sessions are keyed by UUID, so every entry point needs
 * a player sender.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.lookup.FilterParser;
import io.github.jalrovia.manaslogger.lookup.Filters;
import io.github.jalrovia.manaslogger.lookup.LookupEngine;
import io.github.jalrovia.manaslogger.lookup.LookupRenderer;
import io.github.jalrovia.manaslogger.lookup.LookupResult;
import io.github.jalrovia.manaslogger.rollback.RollbackEngine;
import io.github.jalrovia.manaslogger.rollback.RollbackJob;
import io.github.jalrovia.manaslogger.rollback.RollbackSession;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Shared preview/confirm/cancel handlers used by both {@link RollbackCommand} and {@link RestoreCommand}.
 * The two sub-commands differ only in the {@link RollbackSession.Kind} they target.
 */
class PreviewSupport {
    /**
     * A single daemon worker runs preview searches one at a time off the server thread and does
     * not keep the JVM alive at shutdown; a second preview queues behind the first.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "manaslogger-rollback-preview");
        t.setDaemon(true);
        return t;
    });

    /**
     * Returns true once the search is queued, before any rows come back. Parse and storage
     * failures return false at once, while search failures arrive later as chat messages.
     */
    static boolean preview(CommandSourceStack stack, String input, RollbackSession.Kind kind) {
        if (!(stack.getEntity() instanceof ServerPlayer sp)) {
            stack.sendSystemMessage(Component.literal("/" + verb(kind) + " requires a player context.").withStyle(ChatFormatting.RED));
            return false;
        }
        if (ManasLogger.database() == null) {
            stack.sendSystemMessage(Component.literal("Storage unavailable (degraded mode).").withStyle(ChatFormatting.RED));
            return false;
        }
        Filters f;
        try {
            f = FilterParser.parse(input);
        } catch (Exception e) {
            stack.sendSystemMessage(Component.literal("Filter parse error: " + e.getMessage()).withStyle(ChatFormatting.RED));
            return false;
        }
        // default origin to the player's position when a radius was given
        if (f.radius() != null && f.radius() > 0 && f.origin() == null) {
            // Filters is rebuilt field by field because only the origin changes. For example, a
            // radius of 10 with no origin becomes 10 around the block the player stands on; a null
            // or 0 radius leaves the origin unset.
            f = new Filters(f.actions(), f.includeUsers(), f.excludeUsers(), f.maxAgeSeconds(),
                    f.radius(), sp.blockPosition(), f.world(), f.includeBlocks(), f.excludeBlocks(),
                    f.includeEntities(), f.excludeEntities(), f.rolledBack());
        }
        // Default rolledBack: rollback wants unrolled rows, restore wants rolled rows.
        if (f.rolledBack() == null) {
            // RESTORE gives true and ROLLBACK gives false; a rolled-back value given in the input
            // is kept as is.
            f = f.withRolledBack(kind == RollbackSession.Kind.RESTORE);
        }
        // An effectively-final copy for the async lambdas below.
        final Filters filters = f;
        // The pending session is stored before the search finishes, so confirm can succeed while
        // the preview is still loading or after it failed.
        RollbackEngine.get().setPending(sp.getUUID(), kind, filters);
        stack.sendSystemMessage(Component.literal("Searching…").withStyle(ChatFormatting.GRAY));
        CompletableFuture.supplyAsync(() -> {
            try {
                return new LookupEngine(ManasLogger.database()).run(filters, lookupMaxRows());
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, POOL).thenAccept(rows -> stack.getServer().execute(() -> sendPreview(stack, sp, rows, kind)))
                .exceptionally(t -> {
                    // Like the result path, the error is handed to the server thread instead of
                    // being sent from the pool thread. t is usually the CompletionException, whose
                    // message is the wrapped exception's class name and message.
                    stack.getServer().execute(() -> stack.sendSystemMessage(Component.literal("Preview failed: " + t.getMessage()).withStyle(ChatFormatting.RED)));
                    return null;
                });
        return true;
    }

    private static int lookupMaxRows() {
        return ManasLoggerConfigs.get().Lookup.maxRows;
    }

    /**
     * Only page 1 is rendered with the configured page size. The footer's click suggests the
     * confirm command rather than running it, so the player still has to send it.
     */
    private static void sendPreview(CommandSourceStack s, ServerPlayer sp, List<LookupResult> rows, RollbackSession.Kind kind) {
        int pageSize = ManasLoggerConfigs.get().Lookup.pageSize;
        List<Component> components = LookupRenderer.render(rows, 1, pageSize);
        for (Component c : components) {
            sp.sendSystemMessage(c);
        }
        String label = kind == RollbackSession.Kind.ROLLBACK ? "Rollback" : "Restore";
        String cmd = kind == RollbackSession.Kind.ROLLBACK ? "/ml rollback confirm" : "/ml restore confirm";
        MutableComponent footer = Component.literal("[Click to confirm " + label + ".]")
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, cmd))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Suggests " + cmd + " in chat.").withStyle(ChatFormatting.GRAY))));
        sp.sendSystemMessage(footer);
    }

    /**
     * activeJob is checked by UUID alone, so a running job of either kind blocks confirm. A
     * pending session of the other kind is treated as none. Pending is cleared only after startJob
     * returns, so a failed start leaves it for another try.
     */
    static boolean confirm(CommandSourceStack stack, RollbackSession.Kind kind) {
        if (!(stack.getEntity() instanceof ServerPlayer sp)) {
            stack.sendSystemMessage(Component.literal("/" + verb(kind) + " requires a player context.").withStyle(ChatFormatting.RED));
            return false;
        }
        RollbackEngine eng = RollbackEngine.get();
        if (eng.activeJob(sp.getUUID()).isPresent()) {
            stack.sendSystemMessage(Component.literal(label(kind) + " already in progress; use /ml " + verb(kind) + " cancel first.").withStyle(ChatFormatting.RED));
            return false;
        }
        RollbackSession s = eng.session(sp.getUUID()).orElse(null);
        if (s == null || s.kind() != kind) {
            stack.sendSystemMessage(Component.literal("No pending " + verb(kind) + ". Run /ml " + verb(kind) + " <filters> first.").withStyle(ChatFormatting.GRAY));
            return false;
        }
        try {
            RollbackJob job = eng.startJob(stack.getServer(), s);
            eng.clearPending(sp.getUUID());
            stack.sendSystemMessage(Component.literal(label(kind) + " started: " + job.totalRows() + " rows queued.").withStyle(ChatFormatting.YELLOW));
            return true;
        } catch (Exception e) {
            stack.sendSystemMessage(Component.literal(label(kind) + " failed: " + e.getMessage()).withStyle(ChatFormatting.RED));
            return false;
        }
    }

    /**
     * Not tied to a kind: it clears whatever RollbackEngine holds for the player and reports
     * success even when nothing was pending.
     */
    static boolean cancel(CommandSourceStack stack) {
        if (!(stack.getEntity() instanceof ServerPlayer sp)) {
            stack.sendSystemMessage(Component.literal("Cancel requires a player context.").withStyle(ChatFormatting.RED));
            return false;
        }
        RollbackEngine.get().cancel(sp.getUUID());
        stack.sendSystemMessage(Component.literal("Cancelled any pending preview / active job.").withStyle(ChatFormatting.YELLOW));
        return true;
    }

    private static String verb(RollbackSession.Kind k) {
        return k == RollbackSession.Kind.ROLLBACK ? "rollback" : "restore";
    }

    private static String label(RollbackSession.Kind k) {
        return k == RollbackSession.Kind.ROLLBACK ? "Rollback" : "Restore";
    }
}

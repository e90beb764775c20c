/*
 * Re-renders a player's cached lookup rows at a requested page without querying the database. The
 * rows that LookupCommand stored under the player's UUID are passed to LookupRenderer with the
 * current page size. A player context is required because the cache is keyed by UUID.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.IntegerArg;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;
import io.github.jalrovia.manaslogger.lookup.LookupCache;
import io.github.jalrovia.manaslogger.lookup.LookupRenderer;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /manaslogger page &lt;n&gt; — re-render the last cached lookup at a new page. */
@Command("page")
@Permission(value = "manaslogger.command.page", permissionLevel = Permission.PermissionLevel.MODERATOR)
public class PageCommand {

    @Execute
    public boolean page(@SenderArg CommandSourceStack stack,
                        @IntegerArg(value = "n", min = 1) int n) {
        if (!(stack.getEntity() instanceof ServerPlayer sp)) {
            stack.sendSystemMessage(Component.literal("/page requires a player context.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // Null when this player has no cached lookup, for example before their first lookup.
        LookupCache.Cached cached = ManasLogger.lookupCache().get(sp.getUUID());
        if (cached == null) {
            stack.sendSystemMessage(Component.literal("No cached lookup. Run /manaslogger lookup first.")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The page size is read from live config now, not when the lookup ran, so changing
        // pageSize and reloading between the two shifts page boundaries; the argument itself is
        // limited to n of at least 1.
        List<Component> lines = LookupRenderer.render(
                cached.rows(), n,
                ManasLoggerConfigs.get().Lookup.pageSize);
        // Unlike LookupCommand, rendering and sending happen directly on the command's calling
        // thread with no async hop.
        for (Component c : lines) stack.sendSystemMessage(c);
        return true;
    }
}

/*
 * Answers /params by echoing the filters of the sender's most recent lookup, read from the lookup
 * cache by player UUID. It only reads the cache and never runs a lookup, so a player must have run
 * a lookup first.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.lookup.LookupCache;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

@Command("params")
@Permission(value = "manaslogger.command.params", permissionLevel = Permission.PermissionLevel.MODERATOR)
public class ParamsCommand {
    @Execute
    public boolean params(@SenderArg CommandSourceStack stack) {
        // The cache is keyed by player UUID, so console or command-block senders have no entry to
        // read and are turned away.
        if (!(stack.getEntity() instanceof ServerPlayer sp)) {
            stack.sendSystemMessage(Component.literal("/params requires a player context.").withStyle(ChatFormatting.RED));
            return false;
        }
        LookupCache.Cached cached = ManasLogger.lookupCache().get(sp.getUUID());
        if (cached == null) {
            stack.sendSystemMessage(Component.literal("No previous lookup. Run /manaslogger lookup <filters> first.").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The filters are shown in whatever text form their own string conversion gives.
        stack.sendSystemMessage(Component.literal("Last lookup filters: " + cached.filters()).withStyle(ChatFormatting.YELLOW));
        return true;
    }
}

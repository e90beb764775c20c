/*
 * Toggles per-player inspector mode by flipping the sender's UUID in the shared inspector state
 * and reporting the new value. Console and other non-player sources are rejected, because the
 * state is keyed by player UUID.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manaslogger.ManasLogger;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /manaslogger inspect — toggle the bare-hand inspector. */
@Command("inspect")
@Permission(value = "manaslogger.command.inspect", permissionLevel = Permission.PermissionLevel.MODERATOR)
public class InspectCommand {

    @Execute
    public boolean inspect(@SenderArg CommandSourceStack stack) {
        if (stack.getEntity() instanceof ServerPlayer sp) {
            // toggle returns the state after flipping, so true means the inspector is now on.
            boolean now = ManasLogger.inspectorState().toggle(sp.getUUID());
            stack.sendSystemMessage(Component.literal("Inspector " + (now ? "ENABLED" : "DISABLED")
                    + ". When enabled, bare-hand left-click for block history.")
                    .withStyle(now ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            return true;
        }
        stack.sendSystemMessage(Component.literal("Inspector requires a player context.")
                .withStyle(ChatFormatting.RED));
        // false tells the command framework the invocation failed.
        return false;
    }
}

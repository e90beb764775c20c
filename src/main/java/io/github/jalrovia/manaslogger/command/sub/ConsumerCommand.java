/*
 * Lets an admin pause or resume the log writer. Both literal-argument handlers route into one
 * helper that sets the consumer's paused flag and confirms in chat.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.LiteralArg;
import io.github.jalrovia.manaslogger.ManasLogger;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * /manaslogger consumer pause|resume — operational lever for stalling or resuming
 * the writer thread without restarting the server.
 */
@Command("consumer")
@Permission(value = "manaslogger.command.consumer", permissionLevel = Permission.PermissionLevel.ADMIN)
public class ConsumerCommand {

    @Execute
    public boolean pause(@SenderArg CommandSourceStack stack, @LiteralArg("pause") String literal) {
        return setPaused(stack, true);
    }

    @Execute
    public boolean resume(@SenderArg CommandSourceStack stack, @LiteralArg("resume") String literal) {
        return setPaused(stack, false);
    }

    private static boolean setPaused(CommandSourceStack stack, boolean paused) {
        // When no consumer exists nothing changes, yet the confirmation is still sent and true
        // returned, so the message alone does not prove the state changed.
        if (ManasLogger.consumer() != null) {
            ManasLogger.consumer().setPaused(paused);
        }
        stack.sendSystemMessage(Component.literal("Consumer " + (paused ? "paused" : "resumed") + ".")
                .withStyle(ChatFormatting.YELLOW));
        return true;
    }
}

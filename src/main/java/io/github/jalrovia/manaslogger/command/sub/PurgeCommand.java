/*
 * Deletes logged rows older than a given age, as /manaslogger purge t:<duration>. The token is
 * checked and parsed on the command thread, the delete runs asynchronously, and the dropped-row
 * count or the error is posted back to the sender on the server thread.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.TextArg;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.util.Duration;

import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

@Command("purge")
@Permission(value = "manaslogger.command.purge", permissionLevel = Permission.PermissionLevel.ADMIN)
public class PurgeCommand {
    @Execute
    public boolean purge(@SenderArg CommandSourceStack stack,
                         @TextArg(value = TextArg.Type.GREEDY_STRING, name = "token") String token) {
        // Only a token starting with t: is accepted; the text after those two characters is parsed
        // as the duration.
        if (!token.startsWith("t:")) {
            stack.sendSystemMessage(Component.literal("Usage: /manaslogger purge t:<duration>").withStyle(ChatFormatting.RED));
            return false;
        }
        long ageSec;
        try {
            ageSec = Duration.parseSeconds(token.substring(2));
        } catch (Exception e) {
            stack.sendSystemMessage(Component.literal("Bad duration: " + e.getMessage()).withStyle(ChatFormatting.RED));
            return false;
        }
        // cutoff is an epoch-millisecond time. If parseSeconds returns 3600, rows stamped before
        // now minus 3,600,000 ms are dropped.
        long cutoff = System.currentTimeMillis() - ageSec * 1000L;
        CompletableFuture.runAsync(() -> {
            try {
                long dropped = ManasLogger.database().purgeOlderThan(cutoff);
                stack.getServer().execute(() -> stack.sendSystemMessage(
                        Component.literal("Purge complete. " + dropped + " rows dropped.").withStyle(ChatFormatting.GREEN)));
            } catch (Exception e) {
                stack.getServer().execute(() -> stack.sendSystemMessage(
                        Component.literal("Purge failed: " + e.getMessage()).withStyle(ChatFormatting.RED)));
            }
        });
        // This line is sent right after the task is scheduled, so it normally arrives before the
        // completion message. The method returns true before any row is deleted.
        stack.sendSystemMessage(Component.literal("Purging rows older than " + Duration.format(ageSec) + "…").withStyle(ChatFormatting.YELLOW));
        return true;
    }
}

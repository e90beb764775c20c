/*
 * Reverses the player's last recorded rollback or restore by passing the newest undo entry from
 * RollbackEngine to startUndo, which runs it as a new job. It uses the rollback permission node
 * and, like the preview flow, keys everything by player UUID.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manaslogger.rollback.RollbackEngine;
import io.github.jalrovia.manaslogger.rollback.RollbackJob;
import io.github.jalrovia.manaslogger.rollback.UndoEntry;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

@Command("undo")
@Permission(value = "manaslogger.command.rollback", permissionLevel = Permission.PermissionLevel.ADMIN)
public class UndoCommand {
    @Execute
    public boolean undo(@SenderArg CommandSourceStack stack) {
        if (!(stack.getEntity() instanceof ServerPlayer sp)) {
            stack.sendSystemMessage(Component.literal("/undo requires a player context.").withStyle(ChatFormatting.RED));
            return false;
        }
        RollbackEngine eng = RollbackEngine.get();
        Optional<UndoEntry> last = eng.lastFor(sp.getUUID());
        // The empty check runs before the active-job check, so a player with nothing to undo gets
        // that message even while a job runs.
        if (last.isEmpty()) {
            stack.sendSystemMessage(Component.literal("Nothing to undo.").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Only one job per player may run at a time; an undo is refused while any rollback or
        // restore job is active and must wait for a cancel.
        if (eng.activeJob(sp.getUUID()).isPresent()) {
            stack.sendSystemMessage(Component.literal("Job already in progress; use /ml rollback cancel first.").withStyle(ChatFormatting.RED));
            return false;
        }
        try {
            RollbackJob job = eng.startUndo(stack.getServer(), last.get());
            // The entry's kind name is lower-cased for the message, with the row count taken from
            // the new job.
            stack.sendSystemMessage(Component.literal(
                    "Undoing previous " + last.get().kind().name().toLowerCase() + " (" + job.totalRows() + " rows)…")
                    .withStyle(ChatFormatting.YELLOW));
            return true;
        } catch (Exception e) {
            stack.sendSystemMessage(Component.literal("Undo failed: " + e.getMessage()).withStyle(ChatFormatting.RED));
            return false;
        }
    }
}

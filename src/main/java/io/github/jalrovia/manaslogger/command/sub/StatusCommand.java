/*
 * Prints a short health report. With no database handle it explains degraded mode, adding the last
 * bootstrap error when one was kept. Otherwise it shows the backend dialect and the ml_block row
 * count, queried on the calling thread.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manaslogger.ManasLogger;
import io.github.jalrovia.manaslogger.storage.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

@Command("status")
@Permission(value = "manaslogger.command.status", permissionLevel = Permission.PermissionLevel.MODERATOR)
public class StatusCommand {
    @Execute
    public boolean status(@SenderArg CommandSourceStack stack) {
        Database db = ManasLogger.database();
        if (db == null) {
            String reason = ManasLogger.lastBootstrapError();
            // Points to the server log when no bootstrap error text was recorded.
            String suffix = reason != null ? " Cause: " + reason : " Check server log for stack trace.";
            stack.sendSystemMessage(Component.literal("ManasLogger storage is unavailable (degraded mode)." + suffix).withStyle(ChatFormatting.RED));
            return false;
        }
        stack.sendSystemMessage(Component.literal("--- ManasLogger status ---").withStyle(ChatFormatting.AQUA));
        stack.sendSystemMessage(Component.literal("  Backend: " + db.dialect()).withStyle(ChatFormatting.GRAY));
        // try-with-resources closes the result set, statement and pooled connection even when the
        // query throws.
        try (Connection c = db.readerPool().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM ml_block");
             ResultSet rs = ps.executeQuery()) {
            // COUNT(*) returns exactly one row, so one advance puts the cursor on it before column
            // 1 is read.
            rs.next();
            stack.sendSystemMessage(Component.literal("  Block rows: " + rs.getLong(1)).withStyle(ChatFormatting.GRAY));
        } catch (Exception e) {
            stack.sendSystemMessage(Component.literal("  (failed to read row count)").withStyle(ChatFormatting.RED));
        }
        // A failed count still returns true, since the header and backend lines were already sent.
        return true;
    }
}

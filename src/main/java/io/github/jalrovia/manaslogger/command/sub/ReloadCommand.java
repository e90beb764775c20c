/*
 * Re-reads all ManasLogger configs and always reports success. Settings read through
 * ManasLoggerConfigs.get() at each use, such as the lookup page size, pick up the change; the
 * message warns that backend and database path need a server restart.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manaslogger.config.ManasLoggerConfigs;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

@Command("reload")
@Permission(value = "manaslogger.command.reload", permissionLevel = Permission.PermissionLevel.ADMIN)
public class ReloadCommand {
    @Execute
    public boolean reload(@SenderArg CommandSourceStack stack) {
        ManasLoggerConfigs.reloadAll();
        stack.sendSystemMessage(Component.literal("Configs reloaded. Structural changes (backend, DB path) require server restart.").withStyle(ChatFormatting.YELLOW));
        return true;
    }
}

/*
 * Runs a lookup with the fixed filter string "r:5 t:1h" through LookupCommand.runLookup, which
 * supplies the sender's block position as the radius origin. A console sender has no entity, so no
 * origin is filled in.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;

import net.minecraft.commands.CommandSourceStack;

/**
 * /manaslogger near — shortcut for `lookup r:5 t:1h` from the player's current position.
 */
@Command("near")
@Permission(value = "manaslogger.command.near", permissionLevel = Permission.PermissionLevel.MODERATOR)
public class NearCommand {

    @Execute
    public boolean near(@SenderArg CommandSourceStack stack) {
        LookupCommand.runLookup(stack, "r:5 t:1h");
        return true;
    }
}

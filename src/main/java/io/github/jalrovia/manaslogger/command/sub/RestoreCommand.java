/*
 * Entry points for /restore: a preview taking filter text, confirm and cancel. Each hands off to
 * PreviewSupport with the RESTORE kind, so by default filters match rows already rolled back.
 * confirm only accepts a pending restore preview.
 */
package io.github.jalrovia.manaslogger.command.sub;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.Permission;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.LiteralArg;
import io.github.jalrovia.manascore.command.api.parameter.primitive.TextArg;
import io.github.jalrovia.manaslogger.rollback.RollbackSession;

import net.minecraft.commands.CommandSourceStack;

@Command("restore")
@Permission(value = "manaslogger.command.restore", permissionLevel = Permission.PermissionLevel.ADMIN)
public class RestoreCommand {
    @Execute
    public boolean preview(@SenderArg CommandSourceStack stack,
                           @TextArg(value = TextArg.Type.GREEDY_STRING, name = "filters") String filters) {
        return PreviewSupport.preview(stack, filters, RollbackSession.Kind.RESTORE);
    }

    /**
     * The literal parameter only selects this overload; its value is not read.
     */
    @Execute
    public boolean confirm(@SenderArg CommandSourceStack stack, @LiteralArg("confirm") String c) {
        return PreviewSupport.confirm(stack, RollbackSession.Kind.RESTORE);
    }

    /**
     * cancel is shared with rollback. It clears any pending preview or job for the player,
     * whichever kind it is.
     */
    @Execute
    public boolean cancel(@SenderArg CommandSourceStack stack, @LiteralArg("cancel") String c) {
        return PreviewSupport.cancel(stack);
    }
}

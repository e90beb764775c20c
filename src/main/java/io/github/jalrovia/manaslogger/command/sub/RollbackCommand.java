/*
 * Entry points for /rollback, mirroring restore. Each hands off to PreviewSupport with the
 * ROLLBACK kind, so filters without an explicit rolled-back flag match rows not yet rolled back.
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

@Command("rollback")
@Permission(value = "manaslogger.command.rollback", permissionLevel = Permission.PermissionLevel.ADMIN)
public class RollbackCommand {
    @Execute
    public boolean preview(@SenderArg CommandSourceStack stack,
                           @TextArg(value = TextArg.Type.GREEDY_STRING, name = "filters") String filters) {
        return PreviewSupport.preview(stack, filters, RollbackSession.Kind.ROLLBACK);
    }

    /**
     * Fails if the player's pending preview came from restore, since PreviewSupport checks the
     * session kind.
     */
    @Execute
    public boolean confirm(@SenderArg CommandSourceStack stack, @LiteralArg("confirm") String c) {
        return PreviewSupport.confirm(stack, RollbackSession.Kind.ROLLBACK);
    }

    /**
     * Ignores kind, so it also drops a pending restore or a running restore job.
     */
    @Execute
    public boolean cancel(@SenderArg CommandSourceStack stack, @LiteralArg("cancel") String c) {
        return PreviewSupport.cancel(stack);
    }
}

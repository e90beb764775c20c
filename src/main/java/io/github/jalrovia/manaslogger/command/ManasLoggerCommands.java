/*
 * Registers the /manaslogger command tree, with /ml as an alias, with the ManasCore command
 * registry. init passes the root class, whose annotation lists each subcommand class. The root's
 * own @Execute handler prints the help menu when no subcommand is given. HelpCommand is not in
 * that list and is reached only through this handler.
 */
package io.github.jalrovia.manaslogger.command;

import io.github.jalrovia.manascore.command.api.Command;
import io.github.jalrovia.manascore.command.api.CommandRegistry;
import io.github.jalrovia.manascore.command.api.Execute;
import io.github.jalrovia.manascore.command.api.parameter.SenderArg;
import io.github.jalrovia.manaslogger.command.sub.ConsumerCommand;
import io.github.jalrovia.manaslogger.command.sub.HelpCommand;
import io.github.jalrovia.manaslogger.command.sub.InspectCommand;
import io.github.jalrovia.manaslogger.command.sub.LookupCommand;
import io.github.jalrovia.manaslogger.command.sub.NearCommand;
import io.github.jalrovia.manaslogger.command.sub.PageCommand;
import io.github.jalrovia.manaslogger.command.sub.ParamsCommand;
import io.github.jalrovia.manaslogger.command.sub.PurgeCommand;
import io.github.jalrovia.manaslogger.command.sub.ReloadCommand;
import io.github.jalrovia.manaslogger.command.sub.RestoreCommand;
import io.github.jalrovia.manaslogger.command.sub.RollbackCommand;
import io.github.jalrovia.manaslogger.command.sub.StatusCommand;
import io.github.jalrovia.manaslogger.command.sub.UndoCommand;

import net.minecraft.commands.CommandSourceStack;

/**
 * Annotation-driven command tree mounted on /manaslogger and /ml. Every handler is a
 * @Command class registered as a subcommand of the shared root.
 */
public class ManasLoggerCommands {

    /** Registers the command tree. */
    public static void init() {
        // Subcommands are discovered from the RootCommand annotation, so a new subcommand class
        // must be added to that array to be reachable.
        CommandRegistry.registerCommand(RootCommand.class);
    }

    @Command(value = {"manaslogger", "ml"}, subCommands = {
            InspectCommand.class,
            LookupCommand.class,
            NearCommand.class,
            ParamsCommand.class,
            PageCommand.class,
            PurgeCommand.class,
            StatusCommand.class,
            ReloadCommand.class,
            ConsumerCommand.class,
            RollbackCommand.class,
            RestoreCommand.class,
            UndoCommand.class,
    })
    public static class RootCommand {
        @Execute
        public boolean help(@SenderArg CommandSourceStack stack) {
            HelpCommand.send(stack);
            // Always reports success to the framework, since printing help cannot fail here.
            return true;
        }
    }
}

// Stand-in for Minecraft's Commands: runs a typed command as the game does.
// Contract: server.getCommands().performPrefixedCommand(source, input)
//   1. strips one leading '/';
//   2. fires Architectury's CommandPerformEvent with ParseResults whose context source is `source` and whose
//      reader string is the stripped input; a listener result of interruptFalse cancels the command (returns 0);
//   3. otherwise runs it through ManasCore's CommandRegistry.execute(source, input), which answers unknown or
//      incomplete input, a missing permission and a bad argument with an error message to the source.
// Returns the command's result. Callers off the server thread should use MinecraftServer.runCommand instead.
package net.minecraft.commands;

import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.CommandPerformEvent;
import io.github.jalrovia.manascore.command.api.CommandRegistry;

public class Commands {
    public int performPrefixedCommand(CommandSourceStack source, String input) {
        if (input.startsWith("/")) input = input.substring(1);
        ParseResults<CommandSourceStack> parse = new ParseResults<>(new CommandContextBuilder<>(source), new StringReader(input));
        EventResult result = CommandPerformEvent.EVENT.invoker().act(new CommandPerformEvent(parse));
        if (result.isFalse()) return 0;
        return CommandRegistry.execute(source, input);
    }
}

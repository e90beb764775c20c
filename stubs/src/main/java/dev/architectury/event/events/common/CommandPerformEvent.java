// Stand-in for Architectury's CommandPerformEvent: fired before a typed command runs; a listener returning
// interruptFalse cancels the command.
package dev.architectury.event.events.common;

import com.mojang.brigadier.ParseResults;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.commands.CommandSourceStack;

public class CommandPerformEvent {
    public static final Event<Perform> EVENT = EventFactory.createEventResult(Perform.class);

    private final ParseResults<CommandSourceStack> results;

    public CommandPerformEvent(ParseResults<CommandSourceStack> results) {
        this.results = results;
    }

    public ParseResults<CommandSourceStack> getResults() { return results; }

    public interface Perform {
        EventResult act(CommandPerformEvent event);
    }
}

// Stand-in for Architectury's TickEvent: fired after each server level tick (20 times a second per level).
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.level.ServerLevel;

public interface TickEvent {
    Event<ServerLevelTick> SERVER_LEVEL_POST = EventFactory.createLoop(ServerLevelTick.class);

    interface ServerLevelTick {
        void tick(ServerLevel level);
    }
}

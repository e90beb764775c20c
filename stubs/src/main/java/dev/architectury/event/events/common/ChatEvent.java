// Stand-in for Architectury's ChatEvent: a chat message received from a player.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public interface ChatEvent {
    Event<Received> RECEIVED = EventFactory.createEventResult(Received.class);

    interface Received {
        EventResult received(ServerPlayer player, Component message);
    }
}

// Stand-in for Architectury's EntityEvent: an entity added to a level.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public interface EntityEvent {
    Event<Add> ADD = EventFactory.createEventResult(Add.class);

    interface Add {
        EventResult add(Entity entity, Level level);
    }
}

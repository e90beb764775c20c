// Stand-in for Tensura's spirit events: an entity's spirit (element, level) being updated.
package io.github.jalrovia.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.jalrovia.manascore.network.api.util.Changeable;
import io.github.jalrovia.tensura.spirit.SpiritElement;
import io.github.jalrovia.tensura.spirit.SpiritLevel;
import net.minecraft.world.entity.LivingEntity;

public interface TensuraSpiritEvents {
    Event<SpiritUpdate> SPIRIT_UPDATE = EventFactory.createEventResult(SpiritUpdate.class);

    interface SpiritUpdate {
        EventResult update(LivingEntity owner, Changeable<SpiritElement> element, Changeable<SpiritLevel> level);
    }
}

// Stand-in for ManasCore's RaceEvents: an entity's race being set and a race ability being activated.
package io.github.jalrovia.manascore.race.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.jalrovia.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public interface RaceEvents {
    Event<SetRace> SET_RACE = EventFactory.createEventResult(SetRace.class);
    Event<ActivateAbility> ACTIVATE_ABILITY = EventFactory.createEventResult(ActivateAbility.class);

    interface SetRace {
        EventResult setRace(ManasRaceInstance newRace, LivingEntity owner, ManasRaceInstance oldRace,
                            boolean syncToClient, boolean syncDataChange, Changeable<Component> message);
    }

    interface ActivateAbility {
        EventResult activateAbility(ManasRaceInstance race, LivingEntity owner);
    }
}

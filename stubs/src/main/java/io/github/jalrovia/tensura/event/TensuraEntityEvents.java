// Stand-in for Tensura's entity events (its presence on the classpath turns the mod's integration on).
// Drainer, namer, possessor, attacker, teleporter and owner may be null.
package io.github.jalrovia.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.jalrovia.manascore.network.api.util.Changeable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface TensuraEntityEvents {
    Event<EnergyDrain> ENERGY_DRAIN_EVENT = EventFactory.createEventResult(EnergyDrain.class);
    Event<Awakening> AWAKENING_EVENT = EventFactory.createEventResult(Awakening.class);
    Event<Naming> NAMING_EVENT = EventFactory.createEventResult(Naming.class);
    Event<Possession> POSSESSION_EVENT = EventFactory.createEventResult(Possession.class);
    Event<SpiritualHurt> SPIRITUAL_HURT_EVENT = EventFactory.createEventResult(SpiritualHurt.class);
    Event<InstantTransmission> INSTANT_TRANSMISSION_EVENT = EventFactory.createEventResult(InstantTransmission.class);
    Event<DimensionTravel> DIMENSION_TRAVEL_EVENT = EventFactory.createEventResult(DimensionTravel.class);
    Event<ForceTame> FORCE_TAME_EVENT = EventFactory.createEventResult(ForceTame.class);

    interface EnergyDrain {
        EventResult drain(LivingEntity target, Entity drainer, String drainType, String gainType,
                          Changeable<Double> amount, Changeable<Boolean> percentage);
    }

    interface Awakening {
        EventResult awaken(LivingEntity entity, Changeable<Boolean> isHero);
    }

    interface Naming {
        EventResult name(LivingEntity entity, LivingEntity namer, double originalCost, Changeable<Double> actualCost,
                         Changeable<String> namingType, Changeable<String> name);
    }

    interface Possession {
        EventResult possess(LivingEntity target, LivingEntity possessor);
    }

    interface SpiritualHurt {
        EventResult hurt(LivingEntity target, Entity attacker, float originalAmount, float resistPct,
                         Changeable<Float> amount, DamageSource source);
    }

    interface InstantTransmission {
        EventResult teleport(Entity target, Entity teleporter, Changeable<Vec3> position, String type);
    }

    interface DimensionTravel {
        EventResult travel(Entity target, Entity teleporter, ResourceKey<Level> dimension);
    }

    interface ForceTame {
        EventResult tame(LivingEntity target, LivingEntity owner, boolean temporary);
    }
}

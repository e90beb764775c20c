// Stand-in for ManasCore's EntityEvents: a mob effect being added and a living entity's death (last stage).
// Fired through invoker(); the first listener that does not pass decides.
package io.github.jalrovia.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.jalrovia.manascore.network.api.util.Changeable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvents {
    Event<LivingEffectAdded> LIVING_EFFECT_ADDED = EventFactory.createEventResult(LivingEffectAdded.class);
    Event<LivingDeath> DEATH_EVENT_LAST = EventFactory.createEventResult(LivingDeath.class);

    interface LivingEffectAdded {
        EventResult addEffect(LivingEntity entity, Entity source, Changeable<MobEffectInstance> instance);
    }

    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }
}

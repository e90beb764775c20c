// Stand-in for ManasCore's SkillEvents: a skill being unlocked for an entity.
package io.github.jalrovia.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.jalrovia.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public interface SkillEvents {
    Event<UnlockSkill> UNLOCK_SKILL = EventFactory.createEventResult(UnlockSkill.class);

    interface UnlockSkill {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<Component> message);
    }
}

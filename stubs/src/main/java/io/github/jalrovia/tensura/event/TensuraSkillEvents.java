// Stand-in for Tensura's skill events: a skill plundered from an entity, and a skill about to change the block
// at (x, y, z) (fired before the change).
package io.github.jalrovia.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.jalrovia.manascore.network.api.util.Changeable;
import io.github.jalrovia.manascore.skill.api.ManasSkill;
import io.github.jalrovia.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public interface TensuraSkillEvents {
    Event<SkillPlunder> SKILL_PLUNDER = EventFactory.createEventResult(SkillPlunder.class);
    Event<SkillGrief> SKILL_GRIEF_PRE = EventFactory.createEventResult(SkillGrief.class);

    interface SkillPlunder {
        EventResult plunder(LivingEntity target, LivingEntity plunderer, boolean steal, Changeable<ManasSkill> skill);
    }

    interface SkillGrief {
        EventResult grief(ManasSkillInstance instance, Level level, Entity owner, double x, double y, double z);
    }
}

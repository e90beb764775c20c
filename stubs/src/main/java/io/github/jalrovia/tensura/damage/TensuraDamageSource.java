// Stand-in for Tensura's TensuraDamageSource: a DamageSource that also carries the ability (skill instance)
// that dealt it and the mode the ability was used in.
package io.github.jalrovia.tensura.damage;

import io.github.jalrovia.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class TensuraDamageSource extends DamageSource {
    private final ManasSkillInstance abilityInstance;
    private final int abilityMode;

    public TensuraDamageSource(String typeId, Entity directEntity, Entity causingEntity,
                               ManasSkillInstance abilityInstance, int abilityMode) {
        super(typeId, directEntity, causingEntity);
        this.abilityInstance = abilityInstance;
        this.abilityMode = abilityMode;
    }

    public ManasSkillInstance tensura$getAbilityInstance() {
        return abilityInstance;
    }

    public int tensura$getAbilityMode() {
        return abilityMode;
    }
}

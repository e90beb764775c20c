package io.github.jalrovia.manaslogger.integration.tensura;

import io.github.jalrovia.manascore.skill.api.ManasSkillInstance;
import io.github.jalrovia.tensura.damage.TensuraDamageSource;

import net.minecraft.world.damagesource.DamageSource;

/**
 * Pulls ability metadata off Tensura's custom DamageSource. Returns null when
 * the cause isn't ability-driven or the ability instance can't be read.
 */
class TensuraDeathSource {

    static String extractAbility(DamageSource source) {
        // Any other DamageSource carries no ability data, so the result is null.
        if (!(source instanceof TensuraDamageSource tds)) return null;

        ManasSkillInstance instance;
        // Catching Throwable also covers linkage errors, so the death is still logged, just
        // without ability text.
        try {
            instance = tds.tensura$getAbilityInstance();
        } catch (Throwable ignored) {
            return null;
        }
        if (instance == null || instance.getSkill() == null) return null;

        Object key = instance.getSkill().getRegistryName();
        return key != null
                ? key + " [Mode: " + tds.tensura$getAbilityMode() + "]"
                : null;
    }
}

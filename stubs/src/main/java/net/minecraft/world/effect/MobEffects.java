// Stand-in for Minecraft's MobEffects: vanilla effects as registry holders of BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import static net.minecraft.world.effect.MobEffectCategory.*;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public final class MobEffects {
    /**
     * Only three of the game's effects, built without the game's colour.
     */
    public static final Holder<MobEffect> SPEED = register("speed", BENEFICIAL);
    public static final Holder<MobEffect> POISON = register("poison", HARMFUL);
    public static final Holder<MobEffect> GLOWING = register("glowing", NEUTRAL);

    private MobEffects() {}

    private static Holder<MobEffect> register(String id, MobEffectCategory category) {
        return BuiltInRegistries.MOB_EFFECT.register(id, new MobEffect(category));
    }
}

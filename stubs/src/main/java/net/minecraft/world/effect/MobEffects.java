// Stand-in for Minecraft's MobEffects: vanilla effects as registry holders of BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import static net.minecraft.world.effect.MobEffectCategory.*;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", BENEFICIAL);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", HARMFUL);
    public static final Holder<MobEffect> STRENGTH = register("strength", BENEFICIAL);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", BENEFICIAL);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", BENEFICIAL);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", BENEFICIAL);
    public static final Holder<MobEffect> POISON = register("poison", HARMFUL);
    public static final Holder<MobEffect> WITHER = register("wither", HARMFUL);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", HARMFUL);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", HARMFUL);
    public static final Holder<MobEffect> GLOWING = register("glowing", NEUTRAL);
    public static final Holder<MobEffect> BAD_OMEN = register("bad_omen", NEUTRAL);

    private MobEffects() {}

    private static Holder<MobEffect> register(String id, MobEffectCategory category) {
        return BuiltInRegistries.MOB_EFFECT.register(id, new MobEffect(category));
    }
}

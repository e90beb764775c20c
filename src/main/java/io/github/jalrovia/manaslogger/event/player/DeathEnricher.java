/*
 * Keeps a list of functions that name the ability behind a death's damage source; resolveAbility
 * asks them in registration order and returns the first non-blank answer, or null.
 */
package io.github.jalrovia.manaslogger.event.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.damagesource.DamageSource;

public class DeathEnricher {

    private static final List<Function<DamageSource, String>> ABILITY_PROVIDERS = new CopyOnWriteArrayList<>();

    public static void registerAbilityProvider(Function<DamageSource, String> provider) {
        ABILITY_PROVIDERS.add(provider);
    }

    public static String resolveAbility(DamageSource source) {
        if (source == null) return null;
        for (Function<DamageSource, String> p : ABILITY_PROVIDERS) {
            // A provider that throws is skipped so the providers after it are still asked.
            try {
                String r = p.apply(source);
                if (r != null && !r.isBlank()) return r;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

}

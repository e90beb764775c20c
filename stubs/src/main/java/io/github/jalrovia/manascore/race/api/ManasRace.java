// Stand-in for ManasCore's ManasRace: a race, known by its registry id.
package io.github.jalrovia.manascore.race.api;

import net.minecraft.resources.ResourceLocation;

public class ManasRace {
    private final ResourceLocation registryName;

    public ManasRace(ResourceLocation registryName) {
        this.registryName = registryName;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }
}

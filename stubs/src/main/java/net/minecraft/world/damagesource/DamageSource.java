// Stand-in for Minecraft's DamageSource: the damage type plus the direct and the responsible (causing) entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** A keyed damage type by id, e.g. "minecraft:fall" (message id "fall"). */
    public DamageSource(String typeId, Entity directEntity, Entity causingEntity) {
        this(keyed(ResourceLocation.tryParse(typeId)), directEntity, causingEntity);
    }

    private static Holder<DamageType> keyed(ResourceLocation id) {
        return new Holder.Reference<>(ResourceKey.create(Registries.DAMAGE_TYPE, id), new DamageType(id.getPath()));
    }

    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    public Holder<DamageType> typeHolder() { return type; }

    public DamageType type() { return type.value(); }
}

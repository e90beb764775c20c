// Stand-in for Minecraft's BuiltInRegistries: blocks, items, entity types and mob effects over a small vanilla id set.
// Unknown ids give air (blocks, items) or pig (entity types), as the game's defaulted registries do.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, "pig");
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT, null);

    static {
        // Loading these classes fills the registries.
        touch(Blocks.AIR, Items.AIR, EntityType.PIG, MobEffects.SPEED);
    }

    private BuiltInRegistries() {}

    private static void touch(Object... ignored) {}

    public static Registry<?> byKey(ResourceKey<?> key) {
        for (Registry<?> r : new Registry<?>[] {BLOCK, ITEM, ENTITY_TYPE, MOB_EFFECT})
            if (r.key().equals(key)) return r;
        return null;
    }
}

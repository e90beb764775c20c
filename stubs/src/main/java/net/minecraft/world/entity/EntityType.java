// Stand-in for Minecraft's EntityType: the vanilla entity types the jobs use, registered under minecraft:<id>.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<LivingEntity> PIG = register("pig");
    public static final EntityType<LivingEntity> COW = register("cow");
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie");
    public static final EntityType<LivingEntity> CREEPER = register("creeper");
    public static final EntityType<ItemEntity> ITEM = register("item");
    public static final EntityType<PrimedTnt> TNT = register("tnt");
    public static final EntityType<Projectile> ARROW = register("arrow");
    public static final EntityType<Projectile> SPECTRAL_ARROW = register("spectral_arrow");
    public static final EntityType<Projectile> TRIDENT = register("trident");
    public static final EntityType<Projectile> SNOWBALL = register("snowball");
    public static final EntityType<Projectile> EGG = register("egg");
    public static final EntityType<Projectile> ENDER_PEARL = register("ender_pearl");
    public static final EntityType<Entity> PAINTING = register("painting");
    public static final EntityType<Entity> ITEM_FRAME = register("item_frame");
    public static final EntityType<Entity> GLOW_ITEM_FRAME = register("glow_item_frame");
    public static final EntityType<Entity> LEASH_KNOT = register("leash_knot");

    private Holder.Reference<EntityType<?>> holder;

    /**
     * Unlike the game's types, these hold no factory, size or category, only a registry holder.
     */
    private EntityType() {}

    private static <T extends Entity> EntityType<T> register(String id) {
        EntityType<T> type = new EntityType<>();
        type.holder = BuiltInRegistries.ENTITY_TYPE.register(id, type);
        return type;
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() { return holder; }

    /** Display name: the id path in words, e.g. "Item frame". */
    public Component getDescription() {
        // The game gives a translatable component; this stub builds a literal English name from
        // the id path, capitalising only the first letter.
        String p = holder.key().location().getPath().replace('_', ' ');
        return Component.literal(Character.toUpperCase(p.charAt(0)) + p.substring(1));
    }
}

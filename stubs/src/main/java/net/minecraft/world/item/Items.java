// Stand-in for Minecraft's Items: the vanilla items the jobs use, registered under minecraft:<id>.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Registers only these ten items, with the game's stack limits; the game registers every vanilla
 * item.
 */
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item BUCKET = register("bucket", 16);
    public static final Item WATER_BUCKET = register("water_bucket", 1);
    public static final Item LAVA_BUCKET = register("lava_bucket", 1);
    public static final Item BREAD = register("bread", 64);
    public static final Item APPLE = register("apple", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item STICK = register("stick", 64);

    private Items() {}

    private static Item register(String id, int maxStack) {
        Item item = new Item(maxStack);
        BuiltInRegistries.ITEM.register(id, item);
        return item;
    }
}

// Stand-in for Minecraft's Items: the vanilla items the jobs use, registered under minecraft:<id>.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item DIRT = register("dirt", 64);
    public static final Item COBBLESTONE = register("cobblestone", 64);
    public static final Item OAK_PLANKS = register("oak_planks", 64);
    public static final Item OAK_LOG = register("oak_log", 64);
    public static final Item SAND = register("sand", 64);
    public static final Item GLASS = register("glass", 64);
    public static final Item TNT = register("tnt", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item BARREL = register("barrel", 64);
    public static final Item HOPPER = register("hopper", 64);
    public static final Item LEVER = register("lever", 64);
    public static final Item BUCKET = register("bucket", 16);
    public static final Item WATER_BUCKET = register("water_bucket", 1);
    public static final Item LAVA_BUCKET = register("lava_bucket", 1);
    public static final Item MILK_BUCKET = register("milk_bucket", 1);
    public static final Item BREAD = register("bread", 64);
    public static final Item APPLE = register("apple", 64);
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item POTION = register("potion", 1);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item STICK = register("stick", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item SNOWBALL = register("snowball", 16);
    public static final Item EGG = register("egg", 16);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", 1);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);

    private Items() {}

    private static Item register(String id, int maxStack) {
        Item item = new Item(maxStack);
        BuiltInRegistries.ITEM.register(id, item);
        return item;
    }
}

// Stand-in for Minecraft's Blocks: the vanilla blocks the jobs use, registered under minecraft:<id>.
package net.minecraft.world.level.block;

import static net.minecraft.core.Direction.*;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
    private static final Property<Direction> HORIZONTAL = Property.direction("facing", NORTH, SOUTH, WEST, EAST);
    private static final Property<Boolean> POWERED = Property.bool("powered", false);
    private static final Property<Boolean> OPEN = Property.bool("open", false);
    private static final Property<Integer> LEVEL = Property.integer("level", 0, 15);

    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block DIRT = register("dirt", new Block());
    public static final Block COBBLESTONE = register("cobblestone", new Block());
    public static final Block OAK_PLANKS = register("oak_planks", new Block());
    /**
     * The game's logs have an axis property; this stub's has none.
     */
    public static final Block OAK_LOG = register("oak_log", new Block());
    public static final Block SAND = register("sand", new Block());
    public static final Block GLASS = register("glass", new Block());
    public static final Block TNT = register("tnt", new Block(Property.bool("unstable", false)));
    public static final Block WATER = register("water", new Block(LEVEL));
    public static final Block LAVA = register("lava", new Block(LEVEL));
    /**
     * The game's chest also has type and waterlogged properties.
     */
    public static final Block CHEST = register("chest", new Block(ChestBlockEntity::new, HORIZONTAL));
    public static final Block BARREL = register("barrel", new Block(BarrelBlockEntity::new,
            Property.direction("facing", NORTH, EAST, SOUTH, WEST, UP, DOWN), OPEN));
    public static final Block HOPPER = register("hopper", new HopperBlock());
    /**
     * In the game levers and buttons also have a face property.
     */
    public static final Block LEVER = register("lever", new Block(HORIZONTAL, POWERED));
    public static final Block STONE_BUTTON = register("stone_button", new Block(HORIZONTAL, POWERED));
    public static final Block OAK_BUTTON = register("oak_button", new Block(HORIZONTAL, POWERED));
    /**
     * The game's door also has hinge and half properties.
     */
    public static final Block OAK_DOOR = register("oak_door", new Block(HORIZONTAL, OPEN, POWERED));
    public static final Block NOTE_BLOCK = register("note_block", new Block(Property.integer("note", 0, 24), POWERED));

    private Blocks() {}

    private static Block register(String id, Block block) {
        BuiltInRegistries.BLOCK.register(id, block);
        return block;
    }
}

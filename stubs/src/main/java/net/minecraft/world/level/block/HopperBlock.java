// Stand-in for Minecraft's HopperBlock: FACING (down by default, never up) and ENABLED.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Has only the two properties and the block-entity factory, so nothing here switches ENABLED on
 * redstone as the game does.
 */
public class HopperBlock extends Block {
    public static final Property<Direction> FACING =
            Property.direction("facing", Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final Property<Boolean> ENABLED = Property.bool("enabled", true);

    public HopperBlock() {
        super(HopperBlockEntity::new, FACING, ENABLED);
    }
}

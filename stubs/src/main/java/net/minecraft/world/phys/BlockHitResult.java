// Stand-in for Minecraft's BlockHitResult: a hit on a block face; its kind and block position are read back.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() { return blockPos; }

    /** Built only from a hit on a block face: the game's miss results are not made here. */
    @Override public Type getType() { return Type.BLOCK; }
}

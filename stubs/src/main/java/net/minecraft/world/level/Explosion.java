// Stand-in for Minecraft's Explosion: explode() collects the positions within the radius, air included as in the
// game (getToBlow), finalizeExplosion() turns them to air; the sources tell who caused it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public void explode() {
        toBlow.clear();
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos p = c.offset(dx, dy, dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius) toBlow.add(p);
                }
    }

    public void finalizeExplosion() {
        for (BlockPos p : toBlow) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public List<BlockPos> getToBlow() { return toBlow; }

    public Entity getDirectSourceEntity() { return source; }

    /** Who is to blame: the TNT's igniter, the living source itself, or a projectile's living owner. */
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof PrimedTnt tnt) return tnt.getOwner();
        if (source instanceof LivingEntity le) return le;
        if (source instanceof Projectile p && p.getOwner() instanceof LivingEntity le) return le;
        return null;
    }
}

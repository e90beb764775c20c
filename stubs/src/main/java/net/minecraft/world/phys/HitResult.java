// Stand-in for Minecraft's HitResult: where a look/use ray hit (the kind of hit is the subclass and getType).
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK }

    public abstract Type getType();
}

// Stand-in for Minecraft's HitResult: where a look/use ray hit (the kind of hit is the subclass).
package net.minecraft.world.phys;

public abstract class HitResult {
}

// Stand-in for Minecraft's DamageType: the kind of damage, named by its message id.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}

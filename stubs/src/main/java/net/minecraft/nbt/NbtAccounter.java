// Stand-in for Minecraft's NbtAccounter: the size budget for reading a tag (only the unlimited one is used).
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}

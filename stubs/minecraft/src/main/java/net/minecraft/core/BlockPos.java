// Stand-in for net.minecraft.core.BlockPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}

// Stand-in for net.minecraft.world.level.chunk.CarvingMask (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

public class CarvingMask {
    public static class Filter {
    }
    public static class Mask {
    }
}

// Stand-in for net.minecraft.world.level.ClipContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

public class ClipContext {
    public static class Block {
    }
    public static class Fluid {
    }
}

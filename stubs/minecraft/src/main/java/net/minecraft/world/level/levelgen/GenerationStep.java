// Stand-in for net.minecraft.world.level.levelgen.GenerationStep (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public static class Carving {
    }
    public static class Decoration {
    }
}

// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
    public static class GenerationContext {
    }
}

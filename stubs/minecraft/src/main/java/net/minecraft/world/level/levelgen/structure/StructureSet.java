// Stand-in for net.minecraft.world.level.levelgen.structure.StructureSet (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
    public static class StructureSelectionEntry {
    }
}

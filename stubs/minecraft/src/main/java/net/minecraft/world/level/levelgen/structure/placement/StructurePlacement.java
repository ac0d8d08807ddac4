// Stand-in for net.minecraft.world.level.levelgen.structure.placement.StructurePlacement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.placement;

public class StructurePlacement {
    public static class ExclusionZone {
    }
    public static class FrequencyReductionMethod {
    }
}

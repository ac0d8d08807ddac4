// Stand-in for net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.placement;

public class ConcentricRingsStructurePlacement {
}

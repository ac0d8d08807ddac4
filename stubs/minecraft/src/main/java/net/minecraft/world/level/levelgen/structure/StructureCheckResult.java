// Stand-in for net.minecraft.world.level.levelgen.structure.StructureCheckResult (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure;

public class StructureCheckResult {
}

// Stand-in for net.minecraftforge.common.world.StructureModifier (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.world;

public interface StructureModifier {
}

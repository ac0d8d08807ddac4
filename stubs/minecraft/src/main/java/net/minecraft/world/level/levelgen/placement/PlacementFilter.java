// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementFilter (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

public class PlacementFilter {
}

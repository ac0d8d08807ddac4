// Stand-in for net.minecraft.world.level.levelgen.placement.PlacedFeature (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}

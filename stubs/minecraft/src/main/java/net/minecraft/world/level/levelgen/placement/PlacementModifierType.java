// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementModifierType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

public class PlacementModifierType<T0> {
}

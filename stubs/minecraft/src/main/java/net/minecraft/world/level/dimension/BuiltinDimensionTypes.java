// Stand-in for net.minecraft.world.level.dimension.BuiltinDimensionTypes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.dimension;

public class BuiltinDimensionTypes {
}

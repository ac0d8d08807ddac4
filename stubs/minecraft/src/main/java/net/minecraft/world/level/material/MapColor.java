// Stand-in for net.minecraft.world.level.material.MapColor (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

public class MapColor {
}

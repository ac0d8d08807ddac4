// Stand-in for net.minecraft.world.phys.AABB (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

public class AABB {
}

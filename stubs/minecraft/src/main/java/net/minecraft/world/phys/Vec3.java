// Stand-in for net.minecraft.world.phys.Vec3 (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.phys;

public class Vec3 {
}

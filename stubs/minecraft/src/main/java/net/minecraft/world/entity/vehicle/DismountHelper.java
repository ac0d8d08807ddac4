// Stand-in for net.minecraft.world.entity.vehicle.DismountHelper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
}

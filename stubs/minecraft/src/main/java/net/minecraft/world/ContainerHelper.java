// Stand-in for net.minecraft.world.ContainerHelper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world;

public class ContainerHelper {
}

// Stand-in for net.minecraft.world.level.pathfinder.BlockPathTypes (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.pathfinder;

public class BlockPathTypes {
}

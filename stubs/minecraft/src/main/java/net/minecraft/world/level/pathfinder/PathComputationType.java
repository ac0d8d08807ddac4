// Stand-in for net.minecraft.world.level.pathfinder.PathComputationType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.pathfinder;

/** What kind of mover asks whether a block can be passed. */
public enum PathComputationType {
    LAND, WATER, AIR
}

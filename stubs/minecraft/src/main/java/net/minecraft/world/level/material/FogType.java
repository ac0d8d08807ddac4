// Stand-in for net.minecraft.world.level.material.FogType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.material;

/** What the camera is inside of, for fog. */
public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}

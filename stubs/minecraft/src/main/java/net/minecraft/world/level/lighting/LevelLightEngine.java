// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}

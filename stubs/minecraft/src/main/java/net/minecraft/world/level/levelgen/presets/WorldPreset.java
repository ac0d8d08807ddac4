// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPreset (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}

// Stand-in for net.minecraft.world.level.levelgen.presets.WorldPresets (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
}

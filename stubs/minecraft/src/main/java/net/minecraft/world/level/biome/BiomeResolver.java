// Stand-in for net.minecraft.world.level.biome.BiomeResolver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

public class BiomeResolver {
}

// Stand-in for net.minecraft.world.level.biome.BiomeManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

public interface BiomeManager {
    public static class NoiseBiomeSource {
    }
}

// Stand-in for me.jellysquid.mods.sodium.client.world.biome.BiomeSlice (outside code that cannot be had here); members as the pack calls them.
package me.jellysquid.mods.sodium.client.world.biome;

public class BiomeSlice {
}

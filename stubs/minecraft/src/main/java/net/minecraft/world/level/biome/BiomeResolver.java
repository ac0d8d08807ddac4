// Stand-in for net.minecraft.world.level.biome.BiomeResolver (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at quart coordinates for a climate sampler. */
@FunctionalInterface
public interface BiomeResolver {
    /** getNoiseBiome. */
    Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}

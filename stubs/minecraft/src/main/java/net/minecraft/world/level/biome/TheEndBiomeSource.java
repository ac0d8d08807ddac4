// Stand-in for net.minecraft.world.level.biome.TheEndBiomeSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

/** The End: the central island biome near the origin, the outer biome elsewhere. */
public class TheEndBiomeSource extends BiomeSource {
    private final Holder<Biome> center;
    private final Holder<Biome> outer;

    public TheEndBiomeSource(Holder<Biome> center, Holder<Biome> outer) {
        this.center = center;
        this.outer = outer;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return Stream.of(center, outer);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return Codec.unit(this);
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        long chunkX = quartX >> 2;
        long chunkZ = quartZ >> 2;
        // This stub gives the outer biome everywhere beyond 64 chunks. The game chooses among
        // several outer end biomes there by erosion noise.
        return chunkX * chunkX + chunkZ * chunkZ <= 4096L ? center : outer;
    }
}

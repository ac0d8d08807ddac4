// Stand-in for net.minecraft.world.level.biome.FixedBiomeSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

/** One biome everywhere. */
public class FixedBiomeSource extends BiomeSource {
    public static final Codec<FixedBiomeSource> f_48251_ = Biome.f_47431_.fieldOf("biome")
            .xmap(FixedBiomeSource::new, source -> source.biome).codec();

    private final Holder<Biome> biome;

    public FixedBiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return Stream.of(biome);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return f_48251_;
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}

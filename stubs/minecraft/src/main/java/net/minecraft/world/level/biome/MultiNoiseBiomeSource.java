// Stand-in for net.minecraft.world.level.biome.MultiNoiseBiomeSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** Picks the biome whose climate point lies nearest to the sampled climate. */
public class MultiNoiseBiomeSource extends BiomeSource {
    private final Either<Climate.ParameterList<Holder<Biome>>, Holder<MultiNoiseBiomeSourceParameterList>> parameters;

    private MultiNoiseBiomeSource(
            Either<Climate.ParameterList<Holder<Biome>>, Holder<MultiNoiseBiomeSourceParameterList>> parameters) {
        this.parameters = parameters;
    }

    /** createFromPreset. */
    public static MultiNoiseBiomeSource m_274591_(Holder<MultiNoiseBiomeSourceParameterList> preset) {
        return new MultiNoiseBiomeSource(Either.right(preset));
    }

    private Climate.ParameterList<Holder<Biome>> parameters() {
        return parameters.map(list -> list, preset -> preset.m_203334_().parameters());
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        return parameters().m_186850_().stream().map(Pair::getSecond);
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return Codec.unit(this);
    }

    /** stable: built from the preset with that key. */
    public boolean m_274493_(ResourceKey<MultiNoiseBiomeSourceParameterList> key) {
        return parameters.right().map(holder -> holder.m_203565_(key)).orElse(false);
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return m_204269_(sampler.m_183445_(quartX, quartY, quartZ));
    }

    /** getNoiseBiome(target). */
    public Holder<Biome> m_204269_(Climate.TargetPoint target) {
        return parameters().m_204252_(target);
    }
}

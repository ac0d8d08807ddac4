// Stand-in for net.minecraft.world.level.biome.BiomeSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

/** Decides the biome of every quart cell; knows the set of biomes it can give. */
public abstract class BiomeSource implements BiomeResolver {
    /** CODEC: dispatches on the "type" a source's codec is registered under. */
    public static final Codec<BiomeSource> f_47888_ = Codec.lazyInitialized(BiomeSource::typeDispatchCodec);

    private final Supplier<Set<Holder<Biome>>> possibleBiomes = Suppliers.memoize(
            () -> m_274359_().distinct().collect(Collectors.toCollection(LinkedHashSet::new)));

    protected BiomeSource() {
    }

    /** The codecs by the ids they are registered under; the fixed and multi-noise codecs are always there. */
    private static Codec<BiomeSource> typeDispatchCodec() {
        Registry<Codec<? extends BiomeSource>> types = BuiltInRegistries.BIOME_SOURCE;
        ResourceLocation fixed = ResourceLocation.withDefaultNamespace("fixed");
        // The game registers every biome source type, checkerboard and the_end among them, when it
        // bootstraps; this stub adds only fixed and multi_noise, and only when the codec is first
        // built.
        if (!types.containsKey(fixed)) {
            Registry.register(types, fixed, FixedBiomeSource.f_48251_);
        }
        ResourceLocation multiNoise = ResourceLocation.withDefaultNamespace("multi_noise");
        if (!types.containsKey(multiNoise)) {
            Registry.register(types, multiNoise, MultiNoiseBiomeSource.f_48425_);
        }
        Codec<Codec<? extends BiomeSource>> typeCodec = ResourceLocation.f_135803_.comapFlatMap(
                id -> types.containsKey(id) ? DataResult.success(types.m_7745_(id))
                        : DataResult.error(() -> "Unknown biome source type: " + id),
                types::m_7981_);
        return typeCodec.dispatchStable(BiomeSource::m_5820_, Function.identity());
    }

    /** collectPossibleBiomes. */
    protected abstract Stream<Holder<Biome>> m_274359_();

    /** codec. */
    protected abstract Codec<? extends BiomeSource> m_5820_();

    /** possibleBiomes. */
    public Set<Holder<Biome>> m_207840_() {
        return possibleBiomes.get();
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return m_207840_();
    }
}

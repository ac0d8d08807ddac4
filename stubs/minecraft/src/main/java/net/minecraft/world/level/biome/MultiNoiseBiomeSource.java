// Stand-in for net.minecraft.world.level.biome.MultiNoiseBiomeSource (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** Picks the biome whose climate point lies nearest to the sampled climate. */
public class MultiNoiseBiomeSource extends BiomeSource {
    /**
     * CODEC: the map fields {"preset": id} (inlined next to "type" where a biome source is written), with the
     * preset's biomes looked up in the registries of the ops. A source built from a list of points has no written
     * form.
     */
    public static final Codec<MultiNoiseBiomeSource> f_48425_ = new MapCodec<MultiNoiseBiomeSource>() {
        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.of(ops.createString("preset"));
        }

        @Override
        public <T> DataResult<MultiNoiseBiomeSource> decode(DynamicOps<T> ops, MapLike<T> input) {
            if (!(ops instanceof RegistryOps<T> registryOps)) {
                return DataResult.error(() -> "A multi-noise source needs registries to be read");
            }
            T preset = input.get("preset");
            if (preset == null) {
                return DataResult.error(() -> "A multi-noise source needs a preset");
            }
            return ops.getStringValue(preset).flatMap(id -> {
                ResourceLocation location = ResourceLocation.m_135820_(id);
                var biomes = registryOps.<Biome>getter(Registries.f_256952_);
                if (location == null || biomes.isEmpty()) {
                    return DataResult.error(() -> "Can't resolve preset " + id);
                }
                // Preset.byId gives the overworld preset for any id other than nether, so an
                // unknown preset id decodes here as the overworld. The game reports an unknown key
                // instead.
                MultiNoiseBiomeSourceParameterList list = new MultiNoiseBiomeSourceParameterList(
                        MultiNoiseBiomeSourceParameterList.Preset.byId(location), biomes.get());
                Holder<MultiNoiseBiomeSourceParameterList> holder = registryOps
                        .<MultiNoiseBiomeSourceParameterList>getter(Registries.f_273919_)
                        .flatMap(getter -> getter.get(ResourceKey.create(Registries.f_273919_, location)))
                        .<Holder<MultiNoiseBiomeSourceParameterList>>map(reference -> reference)
                        .orElseGet(() -> Holder.direct(list));
                return DataResult.success(m_274591_(holder));
            });
        }

        @Override
        public <T> RecordBuilder<T> encode(MultiNoiseBiomeSource source, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return source.parameters.right()
                    .map(holder -> prefix.add("preset", ops.createString(holder.m_203334_().preset().id().toString())))
                    .orElseGet(() -> prefix.withErrorsFrom(
                            DataResult.error(() -> "A multi-noise source from a point list can't be written")));
        }
    }.codec();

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
        return f_48425_;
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

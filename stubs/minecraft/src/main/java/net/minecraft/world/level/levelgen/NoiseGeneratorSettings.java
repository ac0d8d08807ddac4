// Stand-in for net.minecraft.world.level.levelgen.NoiseGeneratorSettings (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Registry;
import net.minecraft.resources.RegistryOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.SurfaceRuleData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * How a noise generator fills a chunk: its vertical range and cells, default block and fluid,
 * router, surface rule, spawn climate and sea level.
 */
public record NoiseGeneratorSettings(NoiseSettings f_64439_, BlockState f_64440_, BlockState f_64441_,
        NoiseRouter f_209353_, SurfaceRules.RuleSource f_64443_, List<Climate.ParameterPoint> f_224370_,
        int f_64444_, boolean f_64445_, boolean f_64446_, boolean f_209354_, boolean f_209355_) {

    /**
     * DIRECT_CODEC. The router and surface rule are not written: the router of a seed is built by
     * {@link RandomState}, and a decoded settings uses the overworld surface rule.
     */
    public static final Codec<NoiseGeneratorSettings> f_64430_ = RecordCodecBuilder.create(instance -> instance.group(
            NoiseSettings.f_64507_.fieldOf("noise").forGetter(NoiseGeneratorSettings::f_64439_),
            BlockState.f_61039_.fieldOf("default_block").forGetter(NoiseGeneratorSettings::f_64440_),
            BlockState.f_61039_.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::f_64441_),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::f_64444_),
            Codec.BOOL.fieldOf("disable_mob_generation").forGetter(NoiseGeneratorSettings::f_64445_),
            Codec.BOOL.fieldOf("aquifers_enabled").forGetter(NoiseGeneratorSettings::f_64446_),
            Codec.BOOL.fieldOf("ore_veins_enabled").forGetter(NoiseGeneratorSettings::f_209354_),
            Codec.BOOL.fieldOf("legacy_random_source").forGetter(NoiseGeneratorSettings::f_209355_))
            .apply(instance, (noise, block, fluid, sea, noMobs, aquifers, veins, legacy) -> new NoiseGeneratorSettings(
                    noise, block, fluid, emptyRouter(), SurfaceRuleData.m_194807_(), List.of(), sea, noMobs, aquifers,
                    veins, legacy)));

    /** CODEC: settings by id from the registries, or held directly. */
    public static final Codec<Holder<NoiseGeneratorSettings>> f_64431_ = holderCodec(Registries.f_256932_, f_64430_);

    public static final ResourceKey<NoiseGeneratorSettings> f_64432_ = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> f_64433_ = key("large_biomes");
    public static final ResourceKey<NoiseGeneratorSettings> f_64434_ = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> f_64435_ = key("end");
    public static final ResourceKey<NoiseGeneratorSettings> f_64436_ = key("caves");
    public static final ResourceKey<NoiseGeneratorSettings> f_64437_ = key("floating_islands");
    public static final ResourceKey<NoiseGeneratorSettings> f_194829_ = key("amplified");

    /**
     * A holder written as its id when the ops can look ids up in the registry, else as the value
     * itself; read back either way.
     */
    private static <E> Codec<Holder<E>> holderCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> direct) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<String> id = ops.getStringValue(input);
                if (id.result().isPresent()) {
                    // Here a string read without RegistryOps is an error, and so is a registry the
                    // ops cannot supply. In both cases the game's RegistryFileCodec falls back to
                    // decoding the input directly with the element codec.
                    if (!(ops instanceof RegistryOps<T> registryOps)) {
                        return DataResult.error(() -> "Can't look up " + id.result().get() + " without registries");
                    }
                    ResourceLocation location = ResourceLocation.m_135820_(id.result().get());
                    if (location == null) {
                        return DataResult.error(() -> "Not a valid id: " + id.result().get());
                    }
                    return registryOps.<E>getter(registryKey)
                            .flatMap(getter -> getter.get(ResourceKey.create(registryKey, location)))
                            .<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, input)))
                            .orElseGet(() -> DataResult.error(() -> "Missing element " + location + " in " + registryKey));
                }
                return direct.decode(ops, input).map(pair -> pair.mapFirst(Holder::direct));
            }

            @Override
            public <T> DataResult<T> encode(Holder<E> holder, DynamicOps<T> ops, T prefix) {
                if (ops instanceof RegistryOps<T> && holder.unwrapKey().isPresent()) {
                    return ops.mergeToPrimitive(prefix, ops.createString(holder.unwrapKey().get().location().toString()));
                }
                return direct.encode(holder.value(), ops, prefix);
            }
        };
    }

    private static ResourceKey<NoiseGeneratorSettings> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256932_, ResourceLocation.withDefaultNamespace(name));
    }

    private static NoiseRouter emptyRouter() {
        DensityFunction zero = DensityFunctions.m_208263_();
        return new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero);
    }

    /** The overworld settings of the stand-in: y -64 to 320, stone and water, sea level 63. */
    public static NoiseGeneratorSettings overworld() {
        // The game's overworld settings carry the full overworld router and spawn target. Here
        // every density function is zero and the spawn target is empty, so terrain built from
        // these settings alone has no shape from the router.
        return new NoiseGeneratorSettings(NoiseSettings.m_224525_(-64, 384, 1, 2), Blocks.f_50069_.m_49966_(),
                Blocks.f_49990_.m_49966_(), emptyRouter(), SurfaceRuleData.m_194807_(), List.of(), 63, false, true,
                true, false);
    }

    public NoiseSettings noiseSettings() {
        return f_64439_;
    }

    public BlockState defaultBlock() {
        return f_64440_;
    }

    public BlockState defaultFluid() {
        return f_64441_;
    }

    public NoiseRouter noiseRouter() {
        return f_209353_;
    }

    public SurfaceRules.RuleSource surfaceRule() {
        return f_64443_;
    }

    public List<Climate.ParameterPoint> spawnTarget() {
        return f_224370_;
    }

    public int seaLevel() {
        return f_64444_;
    }
}

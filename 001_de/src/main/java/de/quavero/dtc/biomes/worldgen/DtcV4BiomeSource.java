/*
 * Resolves biomes for the V4 overworld by handing each query to a macro land delegate built from
 * the native overworld source and five land biome holders, then swapping surface hydrology for the
 * land biome where a bound Cities plan excludes it. Two pieces of shared state are set once each
 * and in order: `bindSeed` fixes the world seed and binds the delegate, then `bindCityPlan`
 * attaches a plan whose seed must match. Both are written under the instance lock and read without
 * it through volatile fields, so biome queries on worker threads see either nothing or a fully
 * bound value.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * V4 biome source. Land biomes come from the macro delegate; once a Cities plan is
 * bound, surface hydrology the plan excludes is replaced by the land biome.
 */
public final class DtcV4BiomeSource extends BiomeSource {
    /**
     * `requires_city_plan` may be missing from the data and then decodes as false. Decoding goes
     * through the public constructor, so a decoded source always uses its native overworld as the
     * resolver.
     */
    public static final MapCodec<DtcV4BiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.f_47888_.fieldOf("native_overworld")
                    .forGetter(source -> source.nativeOverworld),
            Biome.f_47431_.fieldOf("pine_forest").forGetter(source -> source.pineForest),
            Biome.f_47431_.fieldOf("burnt_forest").forGetter(source -> source.burntForest),
            Biome.f_47431_.fieldOf("desert").forGetter(source -> source.desert),
            Biome.f_47431_.fieldOf("snow").forGetter(source -> source.snow),
            Biome.f_47431_.fieldOf("radioactive_wasteland")
                    .forGetter(source -> source.radioactiveWasteland),
            Codec.BOOL.optionalFieldOf("requires_city_plan", false)
                    .forGetter(DtcV4BiomeSource::requiresCityPlan))
            .apply(instance, (nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland, requiresCityPlan) ->
                    new DtcV4BiomeSource(nativeOverworld, pineForest, burntForest, desert, snow,
                            radioactiveWasteland, requiresCityPlan)));

    private final BiomeSource nativeOverworld;
    private final Holder<Biome> pineForest;
    private final Holder<Biome> burntForest;
    private final Holder<Biome> desert;
    private final Holder<Biome> snow;
    private final Holder<Biome> radioactiveWasteland;
    private final boolean requiresCityPlan;
    private final DtcMacroBiomeSource landDelegate;
    private final List<Holder<Biome>> canonicalBiomes;
    /**
     * Null until `bindSeed` succeeds. Wrapping the seed in a record lets null mean unbound, since
     * seed 0 is a valid seed.
     */
    private volatile SeedBinding seedBinding;
    /**
     * Null until `bindCityPlan` succeeds. After that it is never replaced.
     */
    private volatile DtcV4CityTerrainPlan cityPlan;

    public DtcV4BiomeSource(
            BiomeSource nativeOverworld,
            Holder<Biome> pineForest,
            Holder<Biome> burntForest,
            Holder<Biome> desert,
            Holder<Biome> snow,
            Holder<Biome> radioactiveWasteland,
            boolean requiresCityPlan
    ) {
        // Passes the native overworld source itself as the resolver, which is valid because every
        // `BiomeSource` is a `BiomeResolver`.
        this(nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland,
                requiresCityPlan, nativeOverworld);
    }

    /**
     * Package-private so callers in this package can give the land delegate a separate resolver
     * while keeping the same native source for the biome list.
     */
    DtcV4BiomeSource(
            BiomeSource nativeOverworld,
            Holder<Biome> pineForest,
            Holder<Biome> burntForest,
            Holder<Biome> desert,
            Holder<Biome> snow,
            Holder<Biome> radioactiveWasteland,
            boolean requiresCityPlan,
            BiomeResolver nativeResolver
    ) {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld");
        this.pineForest = Objects.requireNonNull(pineForest, "pine forest");
        this.burntForest = Objects.requireNonNull(burntForest, "burnt forest");
        this.desert = Objects.requireNonNull(desert, "desert");
        this.snow = Objects.requireNonNull(snow, "snow");
        this.radioactiveWasteland = Objects.requireNonNull(
                radioactiveWasteland, "radioactive wasteland");
        this.requiresCityPlan = requiresCityPlan;
        this.landDelegate = new DtcMacroBiomeSource(nativeOverworld,
                pineForest, burntForest, desert, snow, radioactiveWasteland,
                Objects.requireNonNull(nativeResolver, "native resolver"));
        this.canonicalBiomes = List.of(pineForest, burntForest, desert, snow, radioactiveWasteland);
    }

    public boolean requiresCityPlan() {
        return requiresCityPlan;
    }

    /**
     * Rebuilds the room plan from the bound seed on every call rather than caching it. It fails
     * before `bindSeed`, so it cannot run during codec decoding.
     */
    public DtcV4BiomeRoomPlan mandatoryBiomeRooms() {
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("V4 biome rooms are unavailable before seed binding");
        }
        return DtcV4BiomeRoomPlan.fromSeed(binding.worldSeed());
    }

    /**
     * Double-checked binding. Repeat calls with the same seed return without locking. A different
     * seed throws, whether it is seen before or inside the lock.
     */
    void bindSeed(long worldSeed) {
        SeedBinding binding = seedBinding;
        if (binding != null) {
            requireSameSeed(binding.worldSeed(), worldSeed);
            return;
        }
        synchronized (this) {
            binding = seedBinding;
            if (binding != null) {
                requireSameSeed(binding.worldSeed(), worldSeed);
                return;
            }
            // The delegate is bound before the binding is published, so a thread that sees the
            // binding never queries an unbound delegate.
            landDelegate.bindSeed(worldSeed);
            seedBinding = new SeedBinding(worldSeed);
        }
    }

    /**
     * Allowed once, only after the seed is bound, and only for a plan built from that same seed. A
     * second call throws even if it passes an identical plan.
     */
    void bindCityPlan(DtcV4CityTerrainPlan plan) {
        Objects.requireNonNull(plan, "city terrain plan");
        synchronized (this) {
            if (cityPlan != null) {
                throw new IllegalStateException("V4 biome source already has a Cities plan");
            }
            SeedBinding binding = seedBinding;
            if (binding == null) {
                throw new IllegalStateException("V4 biome source seed must be bound before the Cities plan");
            }
            requireSameSeed(binding.worldSeed(), plan.worldSeed());
            cityPlan = plan;
        }
    }

    @Override
    protected Stream<Holder<Biome>> m_274359_() {
        // The possible biomes are the native biomes the macro delegate keeps plus the five land
        // biomes. `distinct` drops a land holder that also appears in the native list.
        return Stream.concat(
                        nativeOverworld.m_207840_().stream()
                                .filter(DtcMacroBiomeSource::preservesNativeBiome),
                        canonicalBiomes.stream())
                .distinct();
    }

    @Override
    protected Codec<? extends BiomeSource> m_5820_() {
        return DtcBiomeRegistries.MACRO_REGIONS_V4.get();
    }

    @Override
    public Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // Reads the volatile field once, so the requirement check and the hydrology override use
        // the same plan.
        DtcV4CityTerrainPlan plan = cityPlan;
        if (requiresCityPlan && plan == null) {
            throw new IllegalStateException("dtc_overworld_v4 requires a Cities plan before biome generation");
        }
        // Surface hydrology excluded by the Cities plan falls back to the land biome.
        Holder<Biome> delegated = landDelegate.m_203407_(
                quartX, quartY, quartZ, Objects.requireNonNull(sampler, "climate sampler"));
        // A holder with no key counts as non-hydrology. The quart coordinates are turned into
        // block coordinates, for example quart 5 becomes block 20, to match the block-based plan
        // and `landBiomeAt`.
        if (plan != null && delegated.m_203543_()
                .map(DtcNativeDelegation::isSurfaceHydrology).orElse(false)
                && plan.excludesHydrologyAtBiomeSample(QuartPos.m_175402_(quartX), QuartPos.m_175402_(quartZ))) {
            // Uses the land biome at the column's block position, ignoring `quartY` and the
            // climate sampler.
            return landDelegate.landBiomeAt(QuartPos.m_175402_(quartX), QuartPos.m_175402_(quartZ));
        }
        return delegated;
    }

    /**
     * Exposes the delegate's land-only lookup, which skips the Cities hydrology override.
     */
    public Holder<Biome> landBiomeAt(int blockX, int blockZ) {
        return landDelegate.landBiomeAt(blockX, blockZ);
    }

    private static void requireSameSeed(long bound, long requested) {
        if (bound != requested) {
            throw new IllegalStateException("V4 worldgen is already bound to another seed");
        }
    }

    private record SeedBinding(long worldSeed) {
    }
}

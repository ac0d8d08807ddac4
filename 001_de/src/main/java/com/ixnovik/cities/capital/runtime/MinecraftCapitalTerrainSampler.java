/*
 * Samples terrain heights, fluid and biomes from the server overworld's chunk generator for
 * capital site planning, and picks once, in the constructor, how columns are read. prepareColumns
 * chooses one of three ColumnMode paths, and only the two native paths provide the surface-Y
 * bounds that biomeHint and precheck need. sample and sampleObserved join a column's TerrainFacts
 * with the biome at its surface height, while biomeHint and precheck only probe biomes at quart
 * heights within those bounds. openCoarseSurvey returns a stateful CoarseSurveySampler that can
 * build 16-block tiles from one NoiseChunk each and holds each tile until its four 8-block lattice
 * points are taken. The native paths are used only for generator classes that keep
 * NoiseBasedChunkGenerator's own versions of four methods, a check cached per class.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalHydrology;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.mixin.DtcNoiseChunkClimateSamplerInvoker;

import de.calsator.world.port211.SrvPort;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.apache.commons.lang3.mutable.MutableObject;

public final class MinecraftCapitalTerrainSampler implements CapitalTerrainSampler {
    /**
     * Per-class cache of whether a generator type keeps NoiseBasedChunkGenerator's own
     * declarations of all four named methods; ClassValue computes each answer once per class, so
     * reflection runs at most once per generator type.
     */
    private static final ClassValue<Boolean> NATIVE_COLUMN_SEMANTICS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Types outside the NoiseBasedChunkGenerator hierarchy can never use the native paths,
            // and the casts made elsewhere after this check rely on that.
            if (!NoiseBasedChunkGenerator.class.isAssignableFrom(type)) {
                return false;
            }
            try {
                // All four lookups must resolve to NoiseBasedChunkGenerator itself; a subclass
                // overriding any one of them turns the whole answer false, because an override may
                // not match what the native column reading assumes.
                return inheritsNativeMethod(type, NoiseBasedChunkGenerator.class.getDeclaredMethod(
                        "m_214096_",
                        int.class,
                        int.class,
                        Heightmap.Types.class,
                        LevelHeightAccessor.class,
                        RandomState.class
                ))
                        && inheritsNativeMethod(type, NoiseBasedChunkGenerator.class.getDeclaredMethod(
                        "m_214184_",
                        int.class,
                        int.class,
                        LevelHeightAccessor.class,
                        RandomState.class
                ))
                        && inheritsNativeMethod(type, NoiseBasedChunkGenerator.class.getDeclaredMethod("m_224341_"))
                        && inheritsNativeMethod(type, NoiseBasedChunkGenerator.class.getDeclaredMethod(
                        "m_224239_",
                        LevelHeightAccessor.class,
                        RandomState.class,
                        int.class,
                        int.class,
                        MutableObject.class,
                        Predicate.class
                ));
            } catch (NoSuchMethodException ignored) {
                // A method missing from NoiseBasedChunkGenerator's own declarations means the
                // native layout cannot be confirmed, so the generator falls back to the non-native
                // path.
                return false;
            } catch (SecurityException | LinkageError ignored) {
                // Reflection being refused or a class failing to link is treated like a missing
                // method instead of failing sampler construction.
                return false;
            }
        }
    };

    /**
     * The server overworld; every query in this class runs against this level's generator and
     * random state.
     */
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final BiomeSource biomeSource;
    /**
     * Column reader chosen once by prepareColumns; its mode and surface bounds also decide whether
     * extended surveys and biome probes are available.
     */
    private final PreparedColumnSampler columns;
    /**
     * Empty unless the generator has native semantics and its cell width divides both 16 and 8;
     * when empty, coarse surveys sample each column directly.
     */
    private final Optional<PreparedCoarseTileSampler> coarseTiles;
    /**
     * Maps a block x/z to a climate sampler; it may be a per-call cached sampler or always
     * randomState's sampler, depending on what prepareCachedClimateSampler could set up.
     */
    private final BiFunction<Integer, Integer, Climate.Sampler> cachedClimateSampler;
    /**
     * Computed once in the constructor from the column mode, the settings key and the
     * density-function registry IDs.
     */
    private final boolean extendedSiteSurvey;

    /**
     * Lists the DtcBiomeRole keys, in DtcBiomeRole.ordered() order, whose identifier is absent
     * from the biome holders the overworld generator's biome source returns from m_207840_.
     * Holders without a key are skipped, so a biome present only as an unkeyed holder still counts
     * as missing. The result is an unmodifiable list and is empty when every role is present.
     */
    public static List<ResourceKey<Biome>> missingContractBiomes(MinecraftServer server) {
        final ServerLevel level = Objects.requireNonNull(server.m_129783_(), "server overworld");
        final Set<ResourceLocation> registered = new HashSet<>();
        for (Holder<Biome> biome : level.m_7726_().m_8481_().m_62218_().m_207840_()) {
            biome.m_203543_().ifPresent(key -> registered.add(key.m_135782_()));
        }
        final List<ResourceKey<Biome>> missing = new ArrayList<>();
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            if (!registered.contains(role.identifier())) {
                missing.add(role.registryKey());
            }
        }
        // List.copyOf hands callers an unmodifiable list, so they cannot change the result.
        return List.copyOf(missing);
    }

    /**
     * Throws NullPointerException for a null server or a server without an overworld, before any
     * generator state is read.
     */
    public MinecraftCapitalTerrainSampler(MinecraftServer server) {
        this.level = Objects.requireNonNull(Objects.requireNonNull(server, "server").m_129783_(), "server overworld");
        this.generator = level.m_7726_().m_8481_();
        this.randomState = level.m_7726_().m_214994_();
        this.biomeSource = generator.m_62218_();
        // The column sampler must be prepared before extendedSiteSurvey is computed below, because
        // that check reads its mode.
        this.columns = prepareColumns(generator, level, randomState);
        this.coarseTiles = prepareCoarseTiles(generator, level, randomState);
        this.cachedClimateSampler = prepareCachedClimateSampler(generator, level, randomState);
        // Generators that are not noise based get an empty key, which later forces
        // extendedSiteSurvey to false.
        final Optional<ResourceKey<NoiseGeneratorSettings>> settingsKey =
                generator instanceof NoiseBasedChunkGenerator noise ? noise.m_224341_().m_203543_() : Optional.empty();
        // When the registry lookup finds nothing, the list is empty and the extended survey is
        // turned off.
        final List<ResourceLocation> densityIds = level.m_9598_().m_6632_(Registries.f_257040_)
                .map(registry -> registry.m_214010_().stream()
                        .map(key -> key.m_135782_())
                        .toList())
                .orElse(List.of());
        this.extendedSiteSurvey = supportsExtendedSiteSurvey(columns.mode(), settingsKey, densityIds);
    }

    /**
     * Reads the column first and then looks up the biome at that column's surface Y, so the biome
     * is taken at the height the terrain actually reaches.
     */
    @Override
    public CapitalTerrainSample sample(int x, int z) {
        final TerrainFacts facts = columns.sample(x, z);
        return terrainSample(facts, biomeAt(x, facts.surfaceY(), z));
    }

    @Override
    public boolean supportsExtendedSiteSurvey() {
        return extendedSiteSurvey;
    }

    @Override
    public boolean supportsClimateSiteSurvey() {
        return true;
    }

    @Override
    public boolean supportsFlatCapitalBorderContractPlanning() {
        return true;
    }

    /**
     * True only when all four conditions hold: columns are read in EARLY_NATIVE mode, the settings
     * key equals NoiseGeneratorSettings.f_64432_, at least one density ID exists, and every ID is
     * non-null with m_135827_ equal to "minecraft". A single ID in another namespace turns the
     * survey off, for example a list holding minecraft IDs plus one from another namespace.
     */
    static boolean supportsExtendedSiteSurvey(
            ColumnMode mode,
            Optional<ResourceKey<NoiseGeneratorSettings>> settingsKey,
            Collection<ResourceLocation> densityIds
    ) {
        Objects.requireNonNull(mode, "column mode");
        Objects.requireNonNull(settingsKey, "settings key");
        Objects.requireNonNull(densityIds, "density IDs");
        return mode == ColumnMode.EARLY_NATIVE
                && settingsKey.filter(NoiseGeneratorSettings.f_64432_::equals).isPresent()
                && !densityIds.isEmpty()
                && densityIds.stream().allMatch(id -> id != null && "minecraft".equals(id.m_135827_()));
    }

    /**
     * Classifies a single biome lookup at the middle quart height of the surface bounds, using
     * randomState's climate sampler. A river counts as native only when the biome maps to no
     * DtcBiomeRole and hydrology reports RIVER; the fluid flag passed there has no effect on the
     * river result. ORIGINAL_APIS mode has no surface bounds, so it always yields unavailable.
     */
    @Override
    public CapitalTerrainSampler.BiomeHint biomeHint(
            DtcBiomeRole expectedRole,
            int x,
            int z,
            CapitalTerrainSampler.SampleDomain domain
    ) {
        Objects.requireNonNull(expectedRole, "expected biome role");
        Objects.requireNonNull(domain, "sample domain");
        final Optional<SurfaceYBounds> bounds = columns.surfaceYBounds();
        if (bounds.isEmpty()) {
            return CapitalTerrainSampler.BiomeHint.unavailable();
        }
        final Climate.Sampler climateSampler = randomState.m_224579_();
        return singlePointBiomeHint(
                expectedRole,
                domain,
                bounds.orElseThrow(),
                quartY -> {
                    final Holder<Biome> biome = biomeSource.m_203407_(
                            QuartPos.m_175400_(x),
                            quartY,
                            QuartPos.m_175400_(z),
                            climateSampler
                    );
                    final Optional<DtcBiomeRole> role = mapRole(biome);
                    return new BiomePossibility(
                            role,
                            role.isEmpty() && hydrology(biome, false) == CapitalHydrology.RIVER
                    );
                }
        );
    }

    /**
     * Walks quart heights outward from the middle of the surface bounds until some height could
     * still match the expected role. The first lookup uses randomState's climate sampler; only a
     * second lookup builds the cached sampler for this x/z, and it is then reused for every later
     * height. Without surface bounds the result is inconclusive with zero samples.
     */
    @Override
    public CapitalTerrainSampler.PrecheckResult precheck(
            DtcBiomeRole expectedRole,
            int x,
            int z,
            CapitalTerrainSampler.SampleDomain domain
    ) {
        Objects.requireNonNull(expectedRole, "expected biome role");
        Objects.requireNonNull(domain, "sample domain");
        final Optional<SurfaceYBounds> bounds = columns.surfaceYBounds();
        if (bounds.isEmpty()) {
            return CapitalTerrainSampler.PrecheckResult.inconclusive(0);
        }
        final Climate.Sampler firstSampler = randomState.m_224579_();
        // One-element arrays serve as mutable state that the lambda below can change across its
        // calls.
        final Climate.Sampler[] cachedSampler = new Climate.Sampler[1];
        final int[] calls = new int[1];
        return precheckBiomeEnvelope(
                expectedRole,
                domain,
                bounds.orElseThrow(),
                quartY -> {
                    final Climate.Sampler sampler;
                    // The post-increment means the first query takes this branch and never pays
                    // for building the cached sampler, which matters when the middle height
                    // already decides the result.
                    if (calls[0]++ == 0) {
                        sampler = firstSampler;
                    } else {
                        // Built lazily once per precheck call, because the cached sampler depends
                        // only on x and z, not on the quart height.
                        if (cachedSampler[0] == null) {
                            cachedSampler[0] = cachedClimateSampler.apply(x, z);
                        }
                        sampler = cachedSampler[0];
                    }
                    final Holder<Biome> biome = biomeSource.m_203407_(
                            QuartPos.m_175400_(x),
                            quartY,
                            QuartPos.m_175400_(z),
                            sampler
                    );
                    final Optional<DtcBiomeRole> role = mapRole(biome);
                    return new BiomePossibility(
                            role,
                            role.isEmpty() && hydrology(biome, false) == CapitalHydrology.RIVER
                    );
                }
        );
    }

    /**
     * Returns a function that builds a climate sampler through a NoiseChunk covering the noise
     * cell that holds x/z, reaching it through the DtcNoiseChunkClimateSamplerInvoker interface.
     * It falls back to randomState's plain sampler for the whole lifetime of the function when the
     * generator lacks native semantics, NoiseChunk does not implement that interface at runtime,
     * or the noise bounds are not aligned and non-empty. Each call creates a new NoiseChunk, and a
     * runtime or linkage failure in that call returns the fallback.
     */
    static BiFunction<Integer, Integer, Climate.Sampler> prepareCachedClimateSampler(
            ChunkGenerator generator,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        Objects.requireNonNull(generator, "generator");
        Objects.requireNonNull(level, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        final Climate.Sampler fallback = randomState.m_224579_();
        // The isAssignableFrom test finds out at runtime whether NoiseChunk carries the invoker
        // interface; without it the cast below would fail on every call.
        if (!hasNativeColumnSemantics(generator.getClass())
                || !DtcNoiseChunkClimateSamplerInvoker.class.isAssignableFrom(NoiseChunk.class)) {
            return (x, z) -> fallback;
        }
        final NoiseBasedChunkGenerator noiseGenerator = (NoiseBasedChunkGenerator) generator;
        final NoiseGeneratorSettings settings = noiseGenerator.m_224341_().m_203334_();
        final NoiseSettings noiseSettings = settings.f_64439_().m_224530_(level);
        // climateNoiseChunk throws on unaligned bounds, so checking once here keeps each later
        // call from paying for that exception.
        if (!alignedNonEmpty(noiseSettings)) {
            return (x, z) -> fallback;
        }
        // Every position reports the settings' fluid at the settings' level, so no aquifer lookups
        // are needed just to obtain a climate sampler.
        final Aquifer.FluidStatus fluidStatus = new Aquifer.FluidStatus(settings.f_64444_(), settings.f_64441_());
        final Aquifer.FluidPicker fluidPicker = (x, y, z) -> fluidStatus;
        return (x, z) -> {
            try {
                final DtcNoiseChunkClimateSamplerInvoker chunk = (DtcNoiseChunkClimateSamplerInvoker)
                        climateNoiseChunk(settings, noiseSettings, randomState, fluidPicker, x, z);
                return chunk.dtcCities$cachedClimateSampler(randomState.m_224578_(), settings.f_224370_());
            } catch (RuntimeException | LinkageError unavailable) {
                return fallback;
            }
        };
    }

    /**
     * Builds a single-cell NoiseChunk whose origin is the noise-cell corner holding the
     * quart-aligned x/z, with the shared empty beardifier from SrvPort and the blender from
     * Blender.m_190153_. Throws IllegalArgumentException for unaligned or empty bounds before any
     * chunk is built.
     */
    static NoiseChunk climateNoiseChunk(
            NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings,
            RandomState randomState,
            Aquifer.FluidPicker fluidPicker,
            int x,
            int z
    ) {
        Objects.requireNonNull(settings, "noise generator settings");
        Objects.requireNonNull(noiseSettings, "noise bounds");
        Objects.requireNonNull(randomState, "random state");
        Objects.requireNonNull(fluidPicker, "fluid picker");
        if (!alignedNonEmpty(noiseSettings)) {
            throw new IllegalArgumentException("Climate cache requires aligned non-empty noise bounds");
        }
        // The cell width from m_189213_ decides the snap below; with width 4, a quart-aligned x of
        // -5 has floorMod 3 and snaps to -8, and floorMod keeps negative coordinates moving down
        // instead of toward zero.
        final int cellWidth = noiseSettings.m_189213_();
        final int quartX = QuartPos.m_175402_(QuartPos.m_175400_(x));
        final int quartZ = QuartPos.m_175402_(QuartPos.m_175400_(z));
        // Snap the quart-aligned position down to the start of its noise cell.
        final int cellX = quartX - Math.floorMod(quartX, cellWidth);
        final int cellZ = quartZ - Math.floorMod(quartZ, cellWidth);
        // A cell count of 1 is enough because this chunk only supplies a climate sampler, not
        // interpolated terrain.
        return new NoiseChunk(1, randomState, cellX, cellZ, noiseSettings, SrvPort.emptyBeardifier(), settings, fluidPicker, Blender.m_190153_());
    }


    /**
     * Same column and biome lookup as sample, but the result also carries the biome's registry ID
     * string, empty when the holder has no key.
     */
    public SurfaceObservation sampleObserved(int x, int z) {
        final TerrainFacts facts = columns.sample(x, z);
        return observation(facts, biomeAt(x, facts.surfaceY(), z));
    }

    /**
     * Only bounds from 0 to 4096 are accepted. A bound of 0, or an empty coarseTiles, leaves the
     * tile query null, and the returned sampler then reads every column directly, with no rule on
     * which points may be asked.
     */
    public CoarseSurveySampler openCoarseSurvey(int maximumPendingTiles) {
        if (maximumPendingTiles < 0 || maximumPendingTiles > MAX_COARSE_SURVEY_TILES) {
            throw new IllegalArgumentException("Coarse survey tile bound is outside 0.." + MAX_COARSE_SURVEY_TILES);
        }
        final CoarseTileQuery tileQuery = maximumPendingTiles > 0
                ? coarseTiles.map(prepared -> (CoarseTileQuery) prepared::sample).orElse(null)
                : null;
        // Observations in the survey pass through the same biome-at-surface path as
        // sampleObserved, so direct and tiled results are built the same way.
        return new CoarseSurveySampler(
                columns::sample,
                tileQuery,
                (facts, x, z) -> observation(facts, biomeAt(x, facts.surfaceY(), z)),
                maximumPendingTiles
        );
    }

    /**
     * Converts all three block coordinates with QuartPos.m_175400_ before asking the biome source,
     * so neighbouring blocks in one quart cell get the same biome.
     */
    private Holder<Biome> biomeAt(int x, int y, int z) {
        return biomeSource.m_203407_(
                QuartPos.m_175400_(x),
                QuartPos.m_175400_(y),
                QuartPos.m_175400_(z),
                randomState.m_224579_()
        );
    }

    /**
     * Hydrology receives the column's own fluid flag, so a biome without ocean, river or beach
     * tags is LAKE where the surface cell holds fluid and DRY otherwise.
     */
    private static CapitalTerrainSample terrainSample(TerrainFacts facts, Holder<Biome> biome) {
        final boolean fluid = facts.fluidPresent();
        final CapitalHydrology hydrology = hydrology(biome, fluid);
        return new CapitalTerrainSample(mapRole(biome), facts.surfaceY(), facts.oceanFloorY(), fluid, hydrology);
    }

    /**
     * Rejects null facts or biome, then pairs the terrain sample with the biome key's ID text, or
     * Optional.empty() when the holder has no key.
     */
    static SurfaceObservation observation(TerrainFacts facts, Holder<Biome> biome) {
        Objects.requireNonNull(facts, "terrain facts");
        Objects.requireNonNull(biome, "observed biome");
        return new SurfaceObservation(
                terrainSample(facts, biome),
                biome.m_203543_().map(key -> key.m_135782_().toString())
        );
    }

    /**
     * Prepares the tile reader only for native generators whose noise bounds are aligned and
     * non-empty and whose cell width divides both the 16-block tile and the 8-block step. For
     * example, a width of 4 passes, while a width of 3 fails 16 % 3 and the result is empty, so
     * coarse surveys fall back to direct columns. The level's minimum build Y is captured now and
     * passed to every tile.
     */
    static Optional<PreparedCoarseTileSampler> prepareCoarseTiles(
            ChunkGenerator generator,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        Objects.requireNonNull(generator, "generator");
        Objects.requireNonNull(level, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        if (!hasNativeColumnSemantics(generator.getClass())) {
            return Optional.empty();
        }
        final NoiseBasedChunkGenerator noiseGenerator = (NoiseBasedChunkGenerator) generator;
        final NoiseGeneratorSettings settings = noiseGenerator.m_224341_().m_203334_();
        final NoiseSettings noiseSettings = settings.f_64439_().m_224530_(level);
        final int cellWidth = noiseSettings.m_189213_();
        // The same conditions are checked again inside sampleCoarseTile, so a tile query can never
        // reach a chunk with an unsupported width.
        if (!alignedNonEmpty(noiseSettings)
                || cellWidth <= 0
                || TILE_BLOCKS % cellWidth != 0
                || COARSE_TILE_STEP % cellWidth != 0) {
            return Optional.empty();
        }
        // One fluid picker is shared by every tile from this sampler; it keeps no state, so
        // sharing it is harmless.
        final Aquifer.FluidPicker fluidPicker = nativeFluidPicker(settings);
        return Optional.of(new PreparedCoarseTileSampler((x, z) -> sampleCoarseTile(
                settings,
                noiseSettings,
                randomState,
                fluidPicker,
                level.m_141937_(),
                x,
                z
        )));
    }

    /**
     * Gives a fluid picker that depends only on y: lavaStatus below min(-54, sea level), otherwise
     * the settings' default fluid at sea level. With sea level 63 the cut is at -54, so y = -55
     * gets lava and y = -54 gets the global status; with sea level -60 the cut moves to -60.
     */
    static Aquifer.FluidPicker nativeFluidPicker(NoiseGeneratorSettings settings) {
        Objects.requireNonNull(settings, "noise generator settings");
        final Aquifer.FluidStatus lavaStatus = new Aquifer.FluidStatus(
                -54,
                Blocks.f_49991_.m_49966_()
        );
        final int seaLevel = settings.f_64444_();
        final Aquifer.FluidStatus globalStatus = new Aquifer.FluidStatus(
                seaLevel,
                settings.f_64441_()
        );
        final Aquifer.FluidStatus airStatus = new Aquifer.FluidStatus(
                DimensionType.f_156653_ * 2,
                Blocks.f_50016_.m_49966_()
        );
        // Lava below the lower of the deep lava level and sea level, the settings' fluid above it.
        return (x, y, z) -> y < Math.min(-54, seaLevel)
                ? lavaStatus
                : globalStatus;
    }

    /**
     * Reads one 16-block tile at tile coordinates chunkX/chunkZ through one CoarseTileNoiseChunk
     * spanning spacingCells + 1 cells, and returns columns at the four corners of the 8-block
     * lattice. The list order is (x, z), (x, z+8), (x+8, z), (x+8, z+8), which matches the index
     * TerrainTile.at computes. Throws IllegalArgumentException for unsupported cell widths, and
     * ArithmeticException if a tile coordinate times 16 overflows an int.
     */
    static TerrainTile sampleCoarseTile(
            NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings,
            RandomState randomState,
            Aquifer.FluidPicker fluidPicker,
            int minimumBuildY,
            int chunkX,
            int chunkZ
    ) {
        Objects.requireNonNull(settings, "noise generator settings");
        Objects.requireNonNull(noiseSettings, "noise bounds");
        Objects.requireNonNull(randomState, "random state");
        Objects.requireNonNull(fluidPicker, "fluid picker");
        final int cellWidth = noiseSettings.m_189213_();
        if (!alignedNonEmpty(noiseSettings)
                || cellWidth <= 0
                || TILE_BLOCKS % cellWidth != 0
                || COARSE_TILE_STEP % cellWidth != 0) {
            throw new IllegalArgumentException("Coarse tile requires aligned eight-block native cells");
        }
        // multiplyExact turns a tile coordinate whose block origin would overflow into an
        // exception instead of a wrapped origin.
        final int startX = Math.multiplyExact(chunkX, TILE_BLOCKS);
        final int startZ = Math.multiplyExact(chunkZ, TILE_BLOCKS);
        // With cell width 4, spacingCells is 2 and the chunk spans 3 cells, so cell indices 0 and
        // 2 fall on the two x positions 8 blocks apart.
        final int spacingCells = COARSE_TILE_STEP / cellWidth;
        final CoarseTileNoiseChunk chunk = new CoarseTileNoiseChunk(
                spacingCells + 1,
                randomState,
                startX,
                startZ,
                noiseSettings,
                settings,
                fluidPicker
        );
        // Slots 0 and 1 hold the columns at startX, and slots 2 and 3 those at startX + 8; within
        // each pair the second slot is 8 blocks further in z.
        final TerrainFacts[] tile = new TerrainFacts[4];
        // The chunk calls here and at the loop's end bracket the cell walk; each cellX step below
        // is preceded by m_188749_ and, except after the last cell, followed by m_188804_.
        chunk.m_188791_();
        for (int cellX = 0; cellX <= spacingCells; cellX++) {
            chunk.m_188749_(cellX);
            // Only the first and last cell positions lie on the 8-block lattice, so cells in
            // between are stepped through but not sampled.
            if (cellX == 0 || cellX == spacingCells) {
                // Maps the first cell to interval 0 and the last to interval 1, giving both the x
                // offset of 0 or 8 and the slot pair.
                final int interval = cellX == 0 ? 0 : 1;
                tile[interval * 2] = sampleCoarseTileColumn(
                        chunk,
                        settings.f_64440_(),
                        noiseSettings,
                        minimumBuildY,
                        startX + interval * COARSE_TILE_STEP,
                        startZ,
                        0
                );
                tile[interval * 2 + 1] = sampleCoarseTileColumn(
                        chunk,
                        settings.f_64440_(),
                        noiseSettings,
                        minimumBuildY,
                        startX + interval * COARSE_TILE_STEP,
                        startZ + COARSE_TILE_STEP,
                        spacingCells
                );
            }
            // No advance after the final cell, so the chunk is not asked to move past the
            // spacingCells + 1 cells it was built with.
            if (cellX < spacingCells) {
                chunk.m_188804_();
            }
        }
        chunk.m_209248_();
        return new TerrainTile(chunkX, chunkZ, List.of(tile));
    }

    /**
     * Scans one column from the top of the noise range downward through the chunk's interpolated
     * states and feeds each one to a ColumnScan. It stops at the first cell where the scan has
     * found both heights and reports worldY + 1, which is exactly the value ColumnScan.finish
     * checks against; if nothing stops it, the scan must have covered the whole range. A null
     * interpolated state is read as the settings' default block.
     */
    private static TerrainFacts sampleCoarseTileColumn(
            CoarseTileNoiseChunk chunk,
            BlockState defaultBlock,
            NoiseSettings bounds,
            int minimumBuildY,
            int x,
            int z,
            int cellZ
    ) {
        // The scan starts at the top of the noise range and steps down by one for every state it
        // tests, so the loop below must visit exactly the same y values in the same order.
        final ColumnScan scan = new ColumnScan(bounds, minimumBuildY);
        final int cellHeight = bounds.m_189212_();
        // Worked values: bounds starting at -64 with height 384 and cell height 8 give firstCellY
        // -8 and excludedLastCellY 48, the count of cells, so cellY runs 47 down to 0.
        final int firstCellY = Math.floorDiv(bounds.f_158688_(), cellHeight);
        final int excludedLastCellY = Math.floorDiv(bounds.f_64508_(), cellHeight);
        OptionalInt surfaceTop = OptionalInt.empty();
        for (int cellY = excludedLastCellY - 1; cellY >= 0; cellY--) {
            chunk.m_188810_(cellY, cellZ);
            for (int offset = cellHeight - 1; offset >= 0; offset--) {
                // With those values, cellY 47 and offset 7 give worldY (−8 + 47) × 8 + 7 = 319,
                // the top block, and cellY 0 with offset 0 gives -64.
                final int worldY = (firstCellY + cellY) * cellHeight + offset;
                chunk.m_209191_(worldY, (double) offset / cellHeight);
                chunk.m_209230_(x, 0.0);
                chunk.m_209241_(z, 0.0);
                final BlockState interpolated = chunk.dtcInterpolatedState();
                // Returning as soon as test reports both heights found matters, because one more
                // test call would throw IllegalStateException.
                if (scan.test(interpolated == null ? defaultBlock : interpolated)) {
                    surfaceTop = OptionalInt.of(worldY + 1);
                    return scan.finish(surfaceTop);
                }
            }
        }
        return scan.finish(OptionalInt.empty());
    }

    /**
     * Picks the column reader. Native generators with aligned, non-empty bounds use EARLY_NATIVE
     * when the generator implements NativeNoiseColumnAccess and NATIVE_COLUMN otherwise; both
     * carry surface-Y bounds. All other generators use ORIGINAL_APIS, which makes two
     * heightmap-typed generator calls and one column call per point and has no surface bounds,
     * which turns off biomeHint and precheck.
     */
    static PreparedColumnSampler prepareColumns(
            ChunkGenerator generator,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        Objects.requireNonNull(generator, "generator");
        Objects.requireNonNull(level, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        final int minimumBuildY = level.m_141937_();
        if (hasNativeColumnSemantics(generator.getClass())) {
            final NoiseBasedChunkGenerator noiseGenerator = (NoiseBasedChunkGenerator) generator;
            final NoiseSettings bounds = noiseGenerator.m_224341_().m_203334_().f_64439_().m_224530_(level);
            if (alignedNonEmpty(bounds)) {
                // The surface bounds run from the minimum build Y to the top of the noise range,
                // never below the minimum; with bounds -64 and 384 that is -64 to 320, and
                // addExact throws instead of wrapping on overflow.
                final Optional<SurfaceYBounds> surfaceBounds = Optional.of(new SurfaceYBounds(
                        minimumBuildY,
                        Math.max(
                                minimumBuildY,
                                Math.addExact(bounds.f_158688_(), bounds.f_64508_())
                        )
                ));
                // EARLY_NATIVE lets the generator feed cells straight into a fresh ColumnScan,
                // which stops the walk once both heights are found instead of building the whole
                // column.
                if (generator instanceof NativeNoiseColumnAccess nativeColumn) {
                    return new PreparedColumnSampler(
                            ColumnMode.EARLY_NATIVE,
                            (x, z) -> {
                                // A new scan per call is needed because ColumnScan holds cursor
                                // state and refuses cells once it has finished.
                                final ColumnScan scan = new ColumnScan(bounds, minimumBuildY);
                                return scan.finish(nativeColumn.dtcCities$iterateNoiseColumn(
                                        level,
                                        randomState,
                                        x,
                                        z,
                                        null,
                                        scan
                                ));
                            },
                            surfaceBounds
                    );
                }
                // NATIVE_COLUMN reads the full column once and derives both heights from it,
                // saving the two heightmap-typed calls the ORIGINAL_APIS path makes.
                return new PreparedColumnSampler(ColumnMode.NATIVE_COLUMN, (x, z) -> facts(
                        deriveHeights(
                                generator.m_214184_(x, z, level, randomState),
                                bounds,
                                minimumBuildY
                        ),
                        minimumBuildY
                ), surfaceBounds);
            }
        }
        // The fallback makes two generator calls with the WORLD_SURFACE_WG and OCEAN_FLOOR_WG
        // heightmap types, and a third call for the column used to check fluid at the surface.
        return new PreparedColumnSampler(ColumnMode.ORIGINAL_APIS, (x, z) -> {
            final int surfaceY = generator.m_214096_(
                    x,
                    z,
                    Heightmap.Types.WORLD_SURFACE_WG,
                    level,
                    randomState
            );
            final int oceanFloorY = generator.m_214096_(
                    x,
                    z,
                    Heightmap.Types.OCEAN_FLOOR_WG,
                    level,
                    randomState
            );
            final NoiseColumn column = generator.m_214184_(x, z, level, randomState);
            return facts(new ColumnSample(column, surfaceY, oceanFloorY), minimumBuildY);
        }, Optional.empty());
    }

    /**
     * fluidPresent needs a surface strictly above the minimum build Y, so the column is never read
     * at minimumBuildY − 1; above that it holds the negation of m_76178_ on the m_60819_ result of
     * the cell just below the surface.
     */
    private static TerrainFacts facts(ColumnSample sample, int minimumBuildY) {
        return new TerrainFacts(
                sample.surfaceY(),
                sample.oceanFloorY(),
                sample.surfaceY() > minimumBuildY
                        && !sample.column().m_183556_(sample.surfaceY() - 1).m_60819_().m_76178_()
        );
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z keeps its sign bits from
     * spilling over x. For example, x = 1 and z = -1 give 0x0000_0001_FFFF_FFFF, distinct from x =
     * 0 and z = -1.
     */
    private static long coordinateKey(int x, int z) {
        return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
    }

    /**
     * Asks the query once, at the middle quart between the bounds' quart positions. A match of the
     * expected role wins, and a native river only counts in the OUTER_RING domain; any other
     * result is a mismatch. A runtime or linkage failure, including a null result, becomes
     * failedQuery instead of propagating.
     */
    static CapitalTerrainSampler.BiomeHint singlePointBiomeHint(
            DtcBiomeRole role,
            CapitalTerrainSampler.SampleDomain domain,
            SurfaceYBounds bounds,
            QuartBiomeQuery query
    ) {
        Objects.requireNonNull(role, "expected biome role");
        Objects.requireNonNull(domain, "sample domain");
        Objects.requireNonNull(bounds, "surface-Y bounds");
        Objects.requireNonNull(query, "quart biome query");
        // With bounds -64 to 320, the quarts are -16 and 80, so the single query runs at quart -16
        // + 48 = 32.
        final int firstQuart = QuartPos.m_175400_(bounds.minimumInclusive());
        final int quartY = firstQuart
                + (QuartPos.m_175400_(bounds.maximumInclusive()) - firstQuart) / 2;
        try {
            final BiomePossibility observed = Objects.requireNonNull(query.query(quartY), "quart biome result");
            if (observed.role().filter(role::equals).isPresent()) {
                return CapitalTerrainSampler.BiomeHint.observedTargetRole();
            }
            if (domain == CapitalTerrainSampler.SampleDomain.OUTER_RING && observed.nativeRiver()) {
                return CapitalTerrainSampler.BiomeHint.observedNativeRiver();
            }
            return CapitalTerrainSampler.BiomeHint.observedMismatch();
        } catch (RuntimeException | LinkageError unavailable) {
            return CapitalTerrainSampler.BiomeHint.failedQuery();
        }
    }

    /**
     * Searches outward from the centre quart in the order centre, +1, −1, +2, −2, and so on,
     * stopping at the first height that couldPass accepts and reporting how many queries ran. It
     * returns rejected only after every quart in the range has been checked. A RuntimeException,
     * including a null result, gives inconclusive with the count so far; other errors propagate.
     */
    static CapitalTerrainSampler.PrecheckResult precheckBiomeEnvelope(
            DtcBiomeRole role,
            CapitalTerrainSampler.SampleDomain domain,
            SurfaceYBounds bounds,
            QuartBiomeQuery query
    ) {
        Objects.requireNonNull(role, "expected biome role");
        Objects.requireNonNull(domain, "sample domain");
        Objects.requireNonNull(bounds, "surface-Y bounds");
        Objects.requireNonNull(query, "quart biome query");
        final int minimumQuart = QuartPos.m_175400_(bounds.minimumInclusive());
        final int maximumQuart = QuartPos.m_175400_(bounds.maximumInclusive());
        // For quarts 0 to 5 the centre is 2, so the queries run at 2, 3, 1, 4, 0, 5 and a full
        // rejection reports 6 samples.
        final int centerQuart = minimumQuart + (maximumQuart - minimumQuart) / 2;
        int samples = 0;
        try {
            // The loop continues while either side is still in range, so an uneven range finishes
            // its longer side alone; with 0 to 5, offset 3 queries only quart 5.
            for (int offset = 0; centerQuart - offset >= minimumQuart || centerQuart + offset <= maximumQuart; offset++) {
                final int firstQuart = centerQuart + offset;
                if (firstQuart <= maximumQuart) {
                    samples++;
                    final BiomePossibility observed = Objects.requireNonNull(
                            query.query(firstQuart),
                            "quart biome result"
                    );
                    if (couldPass(role, domain, observed)) {
                        return CapitalTerrainSampler.PrecheckResult.inconclusive(samples);
                    }
                }
                final int secondQuart = centerQuart - offset;
                // Offset 0 would query the centre twice, so only the upward query runs for it.
                if (offset == 0 || secondQuart < minimumQuart) {
                    continue;
                }
                samples++;
                final BiomePossibility observed = Objects.requireNonNull(
                        query.query(secondQuart),
                        "quart biome result"
                );
                if (couldPass(role, domain, observed)) {
                    return CapitalTerrainSampler.PrecheckResult.inconclusive(samples);
                }
            }
            return CapitalTerrainSampler.PrecheckResult.rejected(samples);
        } catch (RuntimeException unavailable) {
            return CapitalTerrainSampler.PrecheckResult.inconclusive(samples);
        }
    }

    /**
     * The same acceptance rule singlePointBiomeHint uses: the expected role, or a native river
     * when the domain is OUTER_RING.
     */
    private static boolean couldPass(
            DtcBiomeRole role,
            CapitalTerrainSampler.SampleDomain domain,
            BiomePossibility observed
    ) {
        if (observed.role().filter(role::equals).isPresent()) {
            return true;
        }
        return domain == CapitalTerrainSampler.SampleDomain.OUTER_RING && observed.nativeRiver();
    }

    /**
     * Returns a ColumnSample by the same mode choice prepareColumns makes, apart from the
     * EARLY_NATIVE path: native generators with aligned bounds derive heights from one column, and
     * all others make the two heightmap-typed calls plus a column call.
     */
    static ColumnSample sampleColumn(
            ChunkGenerator generator,
            LevelHeightAccessor level,
            RandomState randomState,
            int x,
            int z
    ) {
        if (hasNativeColumnSemantics(generator.getClass())) {
            final NoiseBasedChunkGenerator noiseGenerator = (NoiseBasedChunkGenerator) generator;
            final NoiseSettings bounds = noiseGenerator.m_224341_().m_203334_().f_64439_().m_224530_(level);
            if (alignedNonEmpty(bounds)) {
                return deriveHeights(
                        generator.m_214184_(x, z, level, randomState),
                        bounds,
                        level.m_141937_()
                );
            }
        }
        final int surfaceY = generator.m_214096_(
                x,
                z,
                Heightmap.Types.WORLD_SURFACE_WG,
                level,
                randomState
        );
        final int oceanFloorY = generator.m_214096_(
                x,
                z,
                Heightmap.Types.OCEAN_FLOOR_WG,
                level,
                randomState
        );
        return new ColumnSample(
                generator.m_214184_(x, z, level, randomState),
                surfaceY,
                oceanFloorY
        );
    }

    /**
     * Answers from the per-class cache, so repeated calls for one generator class do not repeat
     * the reflection.
     */
    public static boolean hasNativeColumnSemantics(Class<?> generatorType) {
        return NATIVE_COLUMN_SEMANTICS.get(generatorType);
    }

    /**
     * Walks from the given class up its superclasses and stops at the first class that declares a
     * method with the same name and parameter types. It returns true only when that class is
     * NoiseBasedChunkGenerator, and false when a subclass declares it first or the chain ends
     * without a match.
     */
    private static boolean inheritsNativeMethod(Class<?> generatorType, Method nativeMethod) {
        Class<?> candidate = generatorType;
        while (candidate != null) {
            try {
                final Method found = candidate.getDeclaredMethod(
                        nativeMethod.getName(),
                        nativeMethod.getParameterTypes()
                );
                return found.getDeclaringClass() == NoiseBasedChunkGenerator.class;
            } catch (NoSuchMethodException ignored) {
                candidate = candidate.getSuperclass();
            }
        }
        return false;
    }

    /**
     * True when the cell height is positive, the height is positive, and both the minimum Y and
     * the height are multiples of the cell height. For example, minimum -64, height 384 and cell
     * height 8 pass, while minimum -60 fails because floorMod(-60, 8) is 4.
     */
    static boolean alignedNonEmpty(NoiseSettings settings) {
        final int cellHeight = settings.m_189212_();
        return cellHeight > 0
                && settings.f_64508_() > 0
                && Math.floorMod(settings.f_158688_(), cellHeight) == 0
                && Math.floorMod(settings.f_64508_(), cellHeight) == 0;
    }

    /**
     * Scans the column from the top of the noise range down and records, separately, the first
     * cell accepted by WORLD_SURFACE_WG's m_64299_ predicate and the first accepted by
     * OCEAN_FLOOR_WG's, each as y + 1. A height that is never found stays at fallbackHeight.
     * Throws for unaligned or empty bounds, and throws NullPointerException if the column returns
     * a null cell.
     */
    static ColumnSample deriveHeights(
            NoiseColumn column,
            NoiseSettings bounds,
            int fallbackHeight
    ) {
        Objects.requireNonNull(column, "native noise column");
        if (!alignedNonEmpty(bounds)) {
            throw new IllegalArgumentException("Column heights require non-empty, aligned bounds");
        }
        int surfaceY = fallbackHeight;
        int oceanFloorY = fallbackHeight;
        boolean foundSurface = false;
        boolean foundOceanFloor = false;
        // For minimum -64 and height 384 the scan starts at 319; addExact throws on overflow
        // instead of starting from a wrapped Y.
        final int topY = Math.addExact(bounds.f_158688_(), bounds.f_64508_()) - 1;
        for (int y = topY; y >= bounds.f_158688_(); y--) {
            final BlockState state = Objects.requireNonNull(column.m_183556_(y), "native noise column cell");
            // The two predicates may first match at different cells, for example a water cell
            // above the sea floor, so each has its own found flag.
            if (!foundSurface && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(state)) {
                surfaceY = y + 1;
                foundSurface = true;
            }
            if (!foundOceanFloor && Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(state)) {
                oceanFloorY = y + 1;
                foundOceanFloor = true;
            }
            if (foundSurface && foundOceanFloor) {
                break;
            }
        }
        return new ColumnSample(column, surfaceY, oceanFloorY);
    }

    /**
     * Returns the first role in DtcBiomeRole.ordered() whose registry key m_203565_ accepts, so if
     * a biome could match several roles, that order decides which one wins; empty when none match.
     */
    static Optional<DtcBiomeRole> mapRole(Holder<Biome> biome) {
        Objects.requireNonNull(biome, "biome");
        return DtcBiomeRole.ordered().stream()
                .filter(role -> biome.m_203565_(role.registryKey()))
                .findFirst();
    }

    /**
     * The checks run in a fixed order: either of the first two tags gives OCEAN, then the river
     * tag gives RIVER, then the beach tag gives BEACH. A biome carrying both an ocean tag and the
     * river tag is therefore OCEAN. Only untagged biomes use the fluid flag.
     */
    static CapitalHydrology hydrology(Holder<Biome> biome, boolean fluidPresent) {
        Objects.requireNonNull(biome, "biome");
        if (biome.m_203656_(BiomeTags.f_207602_) || biome.m_203656_(BiomeTags.f_207603_)) {
            return CapitalHydrology.OCEAN;
        }
        if (biome.m_203656_(BiomeTags.f_207605_)) {
            return CapitalHydrology.RIVER;
        }
        if (biome.m_203656_(BiomeTags.f_207604_)) {
            return CapitalHydrology.BEACH;
        }
        return fluidPresent ? CapitalHydrology.LAKE : CapitalHydrology.DRY;
    }

    /**
     * Holds the chosen column reader with its mode and optional surface bounds; the compact
     * constructor rejects null parts, so surfaceYBounds is always an Optional, never null.
     */
    record PreparedColumnSampler(
            ColumnMode mode,
            ColumnQuery query,
            Optional<SurfaceYBounds> surfaceYBounds
    ) {
        PreparedColumnSampler {
            Objects.requireNonNull(mode, "column mode");
            Objects.requireNonNull(query, "column query");
            Objects.requireNonNull(surfaceYBounds, "surface-Y bounds");
        }

        TerrainFacts sample(int x, int z) {
            return query.sample(x, z);
        }
    }

    /**
     * EARLY_NATIVE streams cells into a scan, NATIVE_COLUMN derives heights from one full column,
     * and ORIGINAL_APIS uses heightmap-typed generator calls; only EARLY_NATIVE permits the
     * extended site survey.
     */
    enum ColumnMode {
        EARLY_NATIVE,
        NATIVE_COLUMN,
        ORIGINAL_APIS
    }

    @FunctionalInterface
    interface ColumnQuery {
        TerrainFacts sample(int x, int z);
    }

    /**
     * Given a quart Y, reports the role and river flag that biomeHint and precheck evaluate.
     */
    @FunctionalInterface
    interface QuartBiomeQuery {
        BiomePossibility query(int quartY);
    }

    /**
     * Both ends are inclusive block Y values; equal ends are allowed, and inverted ends throw.
     */
    record SurfaceYBounds(int minimumInclusive, int maximumInclusive) {
        SurfaceYBounds {
            if (minimumInclusive > maximumInclusive) {
                throw new IllegalArgumentException("surface-Y bounds are inverted");
            }
        }
    }

    /**
     * A biome mapped to a DtcBiomeRole can never also be flagged as a native river, matching how
     * the queries build this record.
     */
    record BiomePossibility(Optional<DtcBiomeRole> role, boolean nativeRiver) {
        BiomePossibility {
            Objects.requireNonNull(role, "possible biome role");
            if (nativeRiver && role.isPresent()) {
                throw new IllegalArgumentException("a native river cannot also be a DTC land role");
            }
        }
    }

    record ColumnSample(NoiseColumn column, int surfaceY, int oceanFloorY) {}

    /**
     * Terrain plus the observed biome's ID string; both parts are required non-null, with
     * Optional.empty() standing for a biome without a key.
     */
    public record SurfaceObservation(
            CapitalTerrainSample terrain,
            Optional<String> biomeId
    ) {
        public SurfaceObservation {
            Objects.requireNonNull(terrain, "terrain sample");
            Objects.requireNonNull(biomeId, "observed biome identity");
        }
    }

    /**
     * Stateful predicate that receives column cells one by one from the top of the noise range
     * downward, tracking both heights and the fluid flag, and returns true once both heights are
     * found. It rejects any cell past the bottom of the range or after it has finished, and finish
     * checks that the caller stopped exactly where the scan did. One instance serves a single
     * column.
     */
    static final class ColumnScan implements Predicate<BlockState> {
        private final int minimumBuildY;
        private final int topY;
        private final int fallbackHeight;
        private int nextY;
        private int surfaceY;
        private int oceanFloorY;
        private boolean foundSurface;
        private boolean foundOceanFloor;
        private boolean fluidPresent;

        /**
         * fallbackHeight is both the default for heights never found and the level above which a
         * surface may count as fluid; minimumBuildY here holds the noise range's minimum Y.
         */
        ColumnScan(NoiseSettings bounds, int fallbackHeight) {
            if (!alignedNonEmpty(bounds)) {
                throw new IllegalArgumentException("Early native column requires aligned non-empty bounds");
            }
            this.minimumBuildY = bounds.f_158688_();
            this.topY = Math.addExact(bounds.f_158688_(), bounds.f_64508_()) - 1;
            this.nextY = topY;
            this.fallbackHeight = fallbackHeight;
            this.surfaceY = fallbackHeight;
            this.oceanFloorY = fallbackHeight;
        }

        /**
         * Each call takes the current nextY and then moves the cursor down one, so call order
         * defines the height; the caller must supply cells from topY downward with none skipped.
         */
        @Override
        public boolean test(BlockState state) {
            // Guards against the feeding loop overrunning the range or continuing after a true
            // result, either of which would leave heights out of step with the cells.
            if (nextY < minimumBuildY || foundSurface && foundOceanFloor) {
                throw new IllegalStateException("Native column exceeded its proven traversal bounds");
            }
            final BlockState cell = Objects.requireNonNull(state, "native noise column cell");
            final int y = nextY--;
            if (!foundSurface && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(cell)) {
                surfaceY = y + 1;
                foundSurface = true;
                // Fluid is judged only on the cell that first sets the surface height, and only
                // when that surface lies above fallbackHeight.
                fluidPresent = surfaceY > fallbackHeight
                        && !cell.m_60819_().m_76178_();
            }
            if (!foundOceanFloor && Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(cell)) {
                oceanFloorY = y + 1;
                foundOceanFloor = true;
            }
            return foundSurface && foundOceanFloor;
        }

        /**
         * Checks the caller's reported stop against the scan's own cursor before returning facts.
         * After stopping on cell y, nextY is y − 1, so the expected return is nextY + 2 = y + 1;
         * for a stop at 62 the caller must report 63. With no early stop, the whole range must
         * have been consumed, leaving nextY at one below the minimum.
         */
        TerrainFacts finish(OptionalInt earlyStopReturn) {
            Objects.requireNonNull(earlyStopReturn, "native column traversal result");
            if (foundSurface && foundOceanFloor) {
                if (earlyStopReturn.isEmpty() || earlyStopReturn.getAsInt() != nextY + 2) {
                    throw new IllegalStateException(
                            "Native column early-stop height disagrees with traversal"
                    );
                }
            } else if (earlyStopReturn.isPresent() || nextY != minimumBuildY - 1) {
                // Reached when the scan stopped early but the caller reported no stop, or when the
                // walk ended before the bottom of the range.
                throw new IllegalStateException(
                        "Native column ended before exhausting its proven bounds"
                );
            }
            return new TerrainFacts(surfaceY, oceanFloorY, fluidPresent);
        }

        /**
         * Counts the cells tested so far, from topY down to the current cursor.
         */
        int visitedCells() {
            return topY - nextY;
        }
    }

    /**
     * Surface and ocean-floor heights are exclusive tops, one above the first accepted cell, and
     * fluidPresent refers to the surface cell.
     */
    record TerrainFacts(int surfaceY, int oceanFloorY, boolean fluidPresent) {}

    /**
     * NoiseChunk subclass built with the shared empty beardifier from SrvPort and
     * Blender.m_190153_; it exists so the coarse tile scan can call the protected m_209247_.
     */
    private static final class CoarseTileNoiseChunk extends NoiseChunk {
        CoarseTileNoiseChunk(
                int cellCount,
                RandomState randomState,
                int startX,
                int startZ,
                NoiseSettings bounds,
                NoiseGeneratorSettings settings,
                Aquifer.FluidPicker fluidPicker
        ) {
            super(
                    cellCount,
                    randomState,
                    startX,
                    startZ,
                    bounds,
                    SrvPort.emptyBeardifier(),
                    settings,
                    fluidPicker,
                    Blender.m_190153_()
            );
        }

        /**
         * May return null, which the column scan replaces with the settings' default block.
         */
        BlockState dtcInterpolatedState() {
            return m_209247_();
        }
    }

    /**
     * Stateful survey sampler that is either direct, calling the column query for every point, or
     * tiled. In tiled mode each point must sit on the 8-block lattice of its 16-block tile; the
     * first point of a tile builds all four columns, and the tile stays pending until all four are
     * taken. Callers have to drain tiles, because a new tile throws once maximumPendingTiles are
     * pending, and it is not built for use from several threads without outside locking.
     */
    public static final class CoarseSurveySampler {
        private final ColumnQuery directColumns;
        private final CoarseTileQuery tileColumns;
        private final TerrainObservationQuery observations;
        private final int maximumPendingTiles;
        /**
         * Keyed by coordinateKey of the tile coordinates; a tile is removed as soon as its four
         * points have been taken.
         */
        private final Map<Long, PendingTerrainTile> pendingTiles = new HashMap<>();

        CoarseSurveySampler(
                ColumnQuery directColumns,
                CoarseTileQuery tileColumns,
                TerrainObservationQuery observations,
                int maximumPendingTiles
        ) {
            this.directColumns = Objects.requireNonNull(directColumns, "direct coarse columns");
            this.tileColumns = tileColumns;
            this.observations = Objects.requireNonNull(observations, "coarse terrain observations");
            if (maximumPendingTiles < 0 || maximumPendingTiles > MAX_COARSE_SURVEY_TILES) {
                throw new IllegalArgumentException(
                        "Coarse survey tile bound is outside 0.." + MAX_COARSE_SURVEY_TILES
                );
            }
            this.maximumPendingTiles = maximumPendingTiles;
        }

        /**
         * Direct mode passes each x/z straight through; tiled mode may throw for points off the
         * lattice, for points taken twice, or when the pending bound is full.
         */
        public SurfaceObservation sampleObserved(int x, int z) {
            final TerrainFacts facts = tileColumns == null
                    ? directColumns.sample(x, z)
                    : tiledTerrain(x, z);
            return Objects.requireNonNull(observations.observe(facts, x, z), "coarse surface observation");
        }

        /**
         * With x = 24 and z = -8, the tile is (1, -1) and the local offsets are 8 and 8, so the
         * point takes slot 3. The tile is built only when no pending entry exists.
         */
        private TerrainFacts tiledTerrain(int x, int z) {
            final int chunkX = Math.floorDiv(x, TILE_BLOCKS);
            final int chunkZ = Math.floorDiv(z, TILE_BLOCKS);
            final long key = coordinateKey(chunkX, chunkZ);
            PendingTerrainTile pending = pendingTiles.get(key);
            if (pending == null) {
                // A bound of 0 would reject every tile, but openCoarseSurvey never sets up tiled
                // mode with a 0 bound.
                if (pendingTiles.size() >= maximumPendingTiles) {
                    throw new IllegalStateException("Coarse survey pending-tile bound exceeded");
                }
                pending = new PendingTerrainTile(
                        Objects.requireNonNull(tileColumns.sample(chunkX, chunkZ), "coarse terrain tile")
                );
                pendingTiles.put(key, pending);
            }
            // The tile is stored in the map before take runs, so a failing take leaves that tile
            // pending.
            final TerrainFacts facts = pending.take(x, z);
            // Dropping the tile after its fourth point frees a slot for the next tile under the
            // pending bound.
            if (pending.exhausted()) {
                pendingTiles.remove(key);
            }
            return facts;
        }

        boolean tileBatching() {
            return tileColumns != null;
        }

        int pendingTileCount() {
            return pendingTiles.size();
        }
    }

    /**
     * Turns terrain facts at x/z into a surface observation, adding the biome lookup.
     */
    @FunctionalInterface
    interface TerrainObservationQuery {
        SurfaceObservation observe(TerrainFacts facts, int x, int z);
    }

    @FunctionalInterface
    interface CoarseTileQuery {
        TerrainTile sample(int chunkX, int chunkZ);
    }

    /**
     * Wraps the tile query and rejects a null one, so a present Optional always holds a usable
     * query.
     */
    record PreparedCoarseTileSampler(CoarseTileQuery query) {
        PreparedCoarseTileSampler {
            Objects.requireNonNull(query, "coarse tile query");
        }

        TerrainTile sample(int chunkX, int chunkZ) {
            return query.sample(chunkX, chunkZ);
        }
    }

    /**
     * The column list is copied into an unmodifiable list and must hold exactly four entries, in
     * the slot order sampleCoarseTile writes.
     */
    record TerrainTile(int chunkX, int chunkZ, List<TerrainFacts> columns) {
        TerrainTile {
            columns = List.copyOf(Objects.requireNonNull(columns, "coarse tile columns"));
            if (columns.size() != 4) {
                throw new IllegalArgumentException("Coarse terrain tile must contain four columns");
            }
        }

        /**
         * Rejects points from another tile and points not on the 8-block lattice, then picks slot
         * (localX / 8) × 2 + localZ / 8. For x = 8 and z = 0 in tile (0, 0), the slot is 2;
         * floorMod and floorDiv keep negative coordinates in the correct tile.
         */
        TerrainFacts at(int x, int z) {
            if (Math.floorDiv(x, TILE_BLOCKS) != chunkX
                    || Math.floorDiv(z, TILE_BLOCKS) != chunkZ) {
                throw new IllegalArgumentException("Coarse point belongs to a different terrain tile");
            }
            final int localX = Math.floorMod(x, TILE_BLOCKS);
            final int localZ = Math.floorMod(z, TILE_BLOCKS);
            if ((localX != 0 && localX != COARSE_TILE_STEP)
                    || (localZ != 0 && localZ != COARSE_TILE_STEP)) {
                throw new IllegalArgumentException("Point is outside the tile's eight-block lattice");
            }
            return columns.get((localX / COARSE_TILE_STEP) * 2 + localZ / COARSE_TILE_STEP);
        }
    }

    /**
     * Tracks which of a tile's four columns have not been handed out yet, one bit per slot.
     */
    static final class PendingTerrainTile {
        private final TerrainTile tile;
        /**
         * Starts with all four slot bits set; each take clears one.
         */
        private int remaining = COMPLETE_TILE_MASK;

        PendingTerrainTile(TerrainTile tile) {
            this.tile = Objects.requireNonNull(tile, "terrain tile");
        }

        /**
         * Computes the slot the same way TerrainTile.at does, but lets at validate the point
         * first, so an off-lattice point throws IllegalArgumentException before any bit is
         * touched.
         */
        TerrainFacts take(int x, int z) {
            final int localX = Math.floorMod(x, TILE_BLOCKS);
            final int localZ = Math.floorMod(z, TILE_BLOCKS);
            final int index = (localX / COARSE_TILE_STEP) * 2 + localZ / COARSE_TILE_STEP;
            final TerrainFacts facts = tile.at(x, z);
            final int bit = 1 << index;
            // A second request for the same lattice point throws instead of handing out the facts
            // again.
            if ((remaining & bit) == 0) {
                throw new IllegalStateException("Coarse terrain tile point was consumed twice");
            }
            remaining &= ~bit;
            return facts;
        }

        boolean exhausted() {
            return remaining == 0;
        }
    }

    /**
     * Upper limit for the pending-tile bound, checked both in openCoarseSurvey and in the
     * CoarseSurveySampler constructor.
     */
    private static final int MAX_COARSE_SURVEY_TILES = 4096;
    /**
     * Tile edge in blocks; a cell width must divide it before tiling is allowed.
     */
    private static final int TILE_BLOCKS = 16;
    /**
     * Lattice spacing inside a tile, giving two positions per axis and four columns per tile.
     */
    private static final int COARSE_TILE_STEP = 8;
    /**
     * One bit per tile column: four bits, all set for a fresh tile.
     */
    private static final int COMPLETE_TILE_MASK = 0b1111;
}

/*
 * A noise-based chunk generator that lays city terrain plans and road corridors over natural noise
 * terrain, and it only accepts a DtcV4BiomeSource whose requires_city_plan flag matches its own.
 * Bindings happen under the generator's monitor in a fixed order: the world seed first, then the
 * mandatory city plan, then the optional regional-plan and road-corridor providers. All of them
 * must come before structure-state creation or the first chunk fill, and after that they cannot
 * change. Height and column queries pick, per block, between natural noise, the mandatory plan and
 * a regional plan. Chunk filling runs the normal noise fill and then rewrites the affected
 * columns, while the carving and structure-start steps are masked or suppressed over cities and
 * paved corridors. Regional plans and corridor pieces are cached per chunk in bounded
 * access-ordered maps, and natural surfaces come from custom top-down noise scans that stop early.
 */
package de.quavero.dtc.biomes.worldgen;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.calsator.world.port201.J17Lists;
import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.DtcBiomeRegistries;
import de.quavero.dtc.biomes.mixin.DtcCarvingMaskAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

public final class DtcV4ChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * Serialises the biome source, the settings holder and requires_city_plan, which defaults to
     * false when absent. Decoding goes through the public constructor, so a biome source of the
     * wrong type or a mismatched flag fails there with IllegalArgumentException.
     */
    public static final MapCodec<DtcV4ChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    BiomeSource.f_47888_.fieldOf("biome_source")
                            .forGetter(generator -> ((DtcV4ChunkGenerator) generator).biomeSource),
                    NoiseGeneratorSettings.f_64431_.fieldOf("settings").forGetter(
                            NoiseBasedChunkGenerator::m_224341_),
                    Codec.BOOL.optionalFieldOf("requires_city_plan", false)
                            .forGetter(DtcV4ChunkGenerator::requiresCityPlan))
            .apply(instance, DtcV4ChunkGenerator::new));
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared upper size of both per-chunk caches, the corridor pieces and the regional plan
     * futures. The regional cache can go over it while entries are still pending, because only
     * completed entries are evicted.
     */
    private static final int MAX_CACHED_REGIONAL_CHUNKS = 8192;
    /**
     * Side length, in chunks, of one regional lookup tile. A full 64x64 tile covers 4096 chunks,
     * exactly RegionalCityPlanProvider.MAX_CHUNKS_PER_QUERY, so a tile never trips the default
     * plansIntersecting bound.
     */
    private static final int STRUCTURE_QUERY_TILE_CHUNKS = 64;
    /**
     * With at most four tiles, a structure box can span up to 128x128 chunks as a 2x2 grid, or
     * 256x64 as a 4x1 strip, before its regional lookup is skipped.
     */
    private static final int MAX_STRUCTURE_QUERY_TILES = 4;

    /**
     * Typed as the V4 source so city-plan and seed calls can be forwarded to it. The constructor
     * checks the type before the superclass sees it.
     */
    private final DtcV4BiomeSource biomeSource;
    private final boolean requiresCityPlan;
    /**
     * These four references are written only inside synchronized bind methods and read without the
     * lock by queries. Being volatile, a reader sees either null or a fully bound value.
     */
    private volatile SeedBinding seedBinding;
    private volatile DtcV4CityTerrainPlan cityPlan;
    private volatile RegionalCityPlanProvider regionalCityPlanProvider;
    private volatile DtcV4RoadCorridorContract.Provider roadCorridorProvider;
    /**
     * Guarded by the corridorPiecesByChunk monitor rather than being volatile. It records which
     * provider revision the cached lists belong to.
     */
    private long corridorPiecesRevision;
    /**
     * Access-ordered LinkedHashMap (third argument true): each get moves an entry to the end, so
     * the first iterator entry is the least recently used one and is evicted first.
     */
    private final Map<Long, List<DtcV4RoadCorridorContract.Piece>> corridorPiecesByChunk
            = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * One future per chunk key, so concurrent callers share a single provider evaluation.
     * Completed futures stay as the cache, and failed ones are removed.
     */
    private final Map<Long, CompletableFuture<Optional<DtcV4CityTerrainPlan>>> regionalPlansByChunk
            = new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Set under the generator monitor by structure-state creation and chunk filling. Once either
     * is true, every bind method refuses to change the bindings.
     */
    private volatile boolean structureStateCreated;
    private volatile boolean chunkWritingStarted;
    /**
     * Default split height for single-column surface scans. It is 16-aligned as verticalSlab
     * requires, so the part above y=48 is scanned first and the lower part only if the surface is
     * not found there.
     */
    static final int SPARSE_SURFACE_SPLIT_Y = 48;
    static final int BATCH_SURFACE_WINDOW_MIN_Y = 16;

    /**
     * Noise chunk used only for sampling natural columns outside real chunk generation. It uses a
     * beardifier decoded from empty JSON, the default blender from Blender.m_190153_, and an
     * m_209213_ override that limits which density functions get the superclass wrapping.
     */
    private static final class NaturalColumnNoiseChunk extends NoiseChunk {
        /**
         * Decoded once, at class initialisation, from an empty JSON object with the
         * BeardifierOrMarker codec. If the parse fails, Port211.getOrThrow throws, and the class
         * fails to initialise.
         */
        private static final DensityFunctions.BeardifierOrMarker NATURAL_BEARDIFIER = Port211
                .getOrThrow(DensityFunctions.BeardifierOrMarker.f_208524_.f_216232_()
                        .parse(JsonOps.INSTANCE, new JsonObject()));

        /** Preliminary surface caches, one per RandomState. */
        private static final Map<RandomState, Map<Long, Integer>> SHARED_PRELIMINARY_SURFACE
                = Collections.synchronizedMap(new WeakHashMap<>());
        private static final int MAX_SHARED_PRELIMINARY_SURFACE = 262_144;

        /**
         * Preliminary-surface cache shared across every chunk instance built
         * under the same {@link RandomState}.
         */
        @SuppressWarnings("unused")
        private final Map<Long, Integer> sharedPreliminarySurface;

        /**
         * Hand-off slot from the super-constructor argument expression to the constructor body on
         * the same thread. It is cleared right after use, so a pooled worker thread keeps no
         * reference.
         */
        private static final ThreadLocal<Map<Long, Integer>> CONSTRUCTING_SHARED = new ThreadLocal<>();

        /**
         * Called inside the super(...) argument list, because the constructor body cannot run
         * before super. It looks up or creates the ConcurrentHashMap for this RandomState in the
         * WeakHashMap, which holds its keys weakly, and passes the RandomState through unchanged.
         */
        private static RandomState constructingShared(RandomState randomState) {
            CONSTRUCTING_SHARED.set(SHARED_PRELIMINARY_SURFACE.computeIfAbsent(randomState,
                    key -> new ConcurrentHashMap<>()));
            return randomState;
        }

        NaturalColumnNoiseChunk(
                RandomState randomState,
                int originX,
                int originZ,
                NoiseSettings noiseSettings,
                NoiseGeneratorSettings settings,
                Aquifer.FluidPicker globalFluidPicker) {
            this(1, randomState, originX, originZ, noiseSettings, settings, globalFluidPicker);
        }

        NaturalColumnNoiseChunk(
                int horizontalCellCount,
                RandomState randomState,
                int originX,
                int originZ,
                NoiseSettings noiseSettings,
                NoiseGeneratorSettings settings,
                Aquifer.FluidPicker globalFluidPicker) {
            // The horizontal cell count comes in from the caller; the one-cell constructor passes
            // 1, while scanSurfaceBatch passes 16 / horizontalScale to cover a whole 16x16 area.
            super(
                    horizontalCellCount, constructingShared(randomState), originX, originZ, noiseSettings,
                    NATURAL_BEARDIFIER, settings, globalFluidPicker, Blender.m_190153_());
            // Reads the map put there by constructingShared during the super call, then removes
            // the ThreadLocal value before the constructor returns.
            this.sharedPreliminarySurface = CONSTRUCTING_SHARED.get();
            CONSTRUCTING_SHARED.remove();
        }

        /** Preliminary surface level, delegated to B7Vorflaeche. */
        @Override
        public int m_198256_(int x, int z) {
            return B7Vorflaeche.wert(this, x, z);
        }

        /**
         * Gives the enclosing generator access to the block state that m_209247_ yields at the
         * current sampling position.
         */
        BlockState interpolatedState() {
            return m_209247_();
        }

        @Override
        protected DensityFunction m_209213_(DensityFunction function) {
            if (function instanceof DensityFunctions.HolderHolder holderHolder) {
                return holderHolder.f_208636_().m_203334_();
            }
            if (function instanceof DensityFunctions.MarkerOrMarked) {
                function = super.m_209213_(function);
                DtcDensityMapMemo.ownMarker(function);
                return function;
            }
            if (function instanceof DensityFunctions.BeardifierOrMarker
                    || function == DensityFunctions.m_208360_()
                    || function == DensityFunctions.m_208372_()) {
                return super.m_209213_(function);
            }
            return function;
        }
    }

    /**
     * Fails with IllegalArgumentException when the source is not a DtcV4BiomeSource or when the
     * two requires_city_plan flags differ, so a decoded generator and its source never disagree on
     * whether a city plan is mandatory.
     */
    public DtcV4ChunkGenerator(
            BiomeSource biomeSource,
            Holder<NoiseGeneratorSettings> settings,
            boolean requiresCityPlan) {
        // requireV4Source runs as the super argument, so a wrong source type is rejected before
        // the superclass constructor stores it.
        super(requireV4Source(biomeSource), settings);
        this.biomeSource = (DtcV4BiomeSource) biomeSource;
        if (this.biomeSource.requiresCityPlan() != requiresCityPlan) {
            throw new IllegalArgumentException("V4 generator and biome source requires_city_plan fields must match");
        }
        this.requiresCityPlan = requiresCityPlan;
    }

    public boolean requiresCityPlan() {
        return requiresCityPlan;
    }

    /**
     * Allowed exactly once, after bindSeed and before structure-state creation or chunk filling.
     * The plan must carry the bound world seed. The plan reaches the biome source before the field
     * is set, so if the biome source throws, the generator stays without a plan.
     */
    public synchronized void bindCityPlan(DtcV4CityTerrainPlan plan) {
        Objects.requireNonNull(plan, "city terrain plan");
        if (cityPlan != null) {
            throw new IllegalStateException("V4 generator already has a Cities plan");
        }
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException("Cities plan cannot be bound after structure-state creation");
        }
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("world seed must be bound before the Cities plan");
        }
        requireSameSeed(binding.worldSeed(), plan.worldSeed());
        biomeSource.bindCityPlan(plan);
        cityPlan = plan;
    }

    /**
     * Empty until bindCityPlan succeeds. It cannot change after that.
     */
    public Optional<DtcV4CityTerrainPlan> boundCityPlan() {
        return Optional.ofNullable(cityPlan);
    }

    /**
     * Binds the bounded regional Cities supplier. Every provided plan must declare
     * the exact world seed of the already-bound generator, and only one supplier may
     * be installed for one generator lifetime.
     */
    public synchronized void bindRegionalCityPlanProvider(RegionalCityPlanProvider provider) {
        RegionalCityPlanProvider checkedProvider = Objects.requireNonNull(provider, "regional city plan provider");
        if (regionalCityPlanProvider != null) {
            throw new IllegalStateException("V4 generator already has a regional Cities provider");
        }
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException("Regional Cities provider cannot be bound after structure-state creation");
        }
        SeedBinding binding = seedBinding;
        // Regional plans are checked against the mandatory plan for overlap, so the mandatory plan
        // must already be present.
        if (binding == null || cityPlan == null) {
            throw new IllegalStateException("World seed and mandatory Cities plan must be bound before regional cities");
        }
        requireSameSeed(binding.worldSeed(), checkedProvider.worldSeed());
        regionalCityPlanProvider = checkedProvider;
    }

    /**
     * True once bindRegionalCityPlanProvider has succeeded; there is no way to unbind.
     */
    public boolean hasRegionalCityPlanProvider() {
        return regionalCityPlanProvider != null;
    }

    /**
     * Binds the optional connective-road corridor inputs. Installation is
     * one-time and structure-state locked; the provider seed must match the
     * already-bound world seed.
     */
    public synchronized void bindRoadCorridorProvider(DtcV4RoadCorridorContract.Provider provider) {
        DtcV4RoadCorridorContract.Provider checkedProvider = Objects.requireNonNull(provider, "road corridor provider");
        if (roadCorridorProvider != null) {
            throw new IllegalStateException("V4 generator already has a road corridor provider");
        }
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException("Road corridor provider cannot be bound after structure-state creation");
        }
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("World seed must be bound before road corridors");
        }
        requireSameSeed(binding.worldSeed(), checkedProvider.worldSeed());
        roadCorridorProvider = checkedProvider;
    }

    /**
     * True once bindRoadCorridorProvider has succeeded.
     */
    public boolean hasRoadCorridorProvider() {
        return roadCorridorProvider != null;
    }

    /**
     * One immutable read-only corridor snapshot per coordinate, dropped when the
     * provider revision changes. Planner failures are never cached.
     */
    public List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces(int chunkX, int chunkZ) {
        // Reads the volatile provider once, so this whole call works against one provider even if
        // a later read would differ.
        DtcV4RoadCorridorContract.Provider provider = roadCorridorProvider;
        if (provider == null) {
            return List.of();
        }
        long key = packChunk(chunkX, chunkZ);
        long revision = provider.revision();
        synchronized (corridorPiecesByChunk) {
            // A new provider revision drops every cached list before lookup, so pieces from an
            // older revision are never returned from the cache.
            if (revision != corridorPiecesRevision) {
                corridorPiecesByChunk.clear();
                corridorPiecesRevision = revision;
            }
            List<DtcV4RoadCorridorContract.Piece> cached = corridorPiecesByChunk.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // The provider runs outside the lock, so slow planning does not block other chunks. A null
        // result or an exception propagates and nothing gets cached.
        List<DtcV4RoadCorridorContract.Piece> planned
                = List.copyOf(Objects.requireNonNull(provider.piecesForChunk(chunkX, chunkZ), "road corridor pieces"));
        synchronized (corridorPiecesByChunk) {
            // If the revision changed while planning ran, the fresh list is returned to this
            // caller but not cached under the newer revision.
            if (revision != corridorPiecesRevision) {
                return planned;
            }
            // putIfAbsent keeps the list of a thread that got there first, and the final get
            // returns it, so all callers share one list instance per key.
            corridorPiecesByChunk.putIfAbsent(key, planned);
            // Evicts least recently used keys until the size is back to 8192. The just-inserted
            // key was touched last and so is not evicted here.
            while (corridorPiecesByChunk.size() > MAX_CACHED_REGIONAL_CHUNKS) {
                Long oldest = corridorPiecesByChunk.keySet().iterator().next();
                corridorPiecesByChunk.remove(oldest);
            }
            return corridorPiecesByChunk.get(key);
        }
    }

    /** Binds the seed before asking the generator-owned source for its biome rooms. */
    public DtcV4BiomeRoomPlan prepareCityPlanning(long seed) {
        // bindSeed is idempotent for the same seed and throws for a different one, so repeated
        // preparation with one seed is harmless.
        bindSeed(seed);
        return mandatoryBiomeRooms();
    }

    /**
     * Gentle constructive ground height for the bound seed; deliberately not
     * the ordinary noise surface.
     */
    public int constructiveEnvironmentGroundY(int blockX, int blockZ) {
        return DtcV4GentleTerrain.groundY(requireSeedBinding().worldSeed(), blockX, blockZ);
    }

    /** Biome rooms of the bound biome source; unavailable before seed binding. */
    public DtcV4BiomeRoomPlan mandatoryBiomeRooms() {
        if (seedBinding == null) {
            throw new IllegalStateException("V4 biome rooms are unavailable before seed binding");
        }
        return biomeSource.mandatoryBiomeRooms();
    }

    /** Raw noise surface terrain before either mandatory or regional city terrain. */
    public DtcV4NaturalTerrain naturalTerrain(LevelHeightAccessor heightAccessor, RandomState randomState) {
        Objects.requireNonNull(heightAccessor, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        // Wraps the natural-noise helpers for a fixed height accessor and RandomState. It never
        // consults a city plan, so it stays usable while plans are still being built.
        return new DtcV4NaturalTerrain() {
            @Override
            public boolean supportsConcurrentPlanningQueries() {
                return true;
            }

            @Override
            public int baseHeight(int x, int z, Heightmap.Types type) {
                return naturalBaseHeight(x, z, type, heightAccessor, randomState);
            }

            @Override
            public int estimatedGroundY(int x, int z) {
                return estimatedNaturalGroundY(x, z, heightAccessor, randomState);
            }

            @Override
            public NoiseColumn baseColumn(int x, int z) {
                return naturalBaseColumn(x, z, heightAccessor, randomState);
            }

            @Override
            public ColumnSample sampleColumn(int x, int z) {
                NoiseColumn column = naturalBaseColumn(x, z, heightAccessor, randomState);
                return naturalColumnSample(column, heightAccessor);
            }

            @Override
            public SurfaceSample sampleSurface(int x, int z) {
                return naturalSurface(x, z, heightAccessor, randomState);
            }

            @Override
            public Map<Long, ColumnSample> sampleColumnBatch(int x, int z) {
                return naturalColumnBatch(x, z, heightAccessor, randomState);
            }

            @Override
            public Map<Long, SurfaceSample> sampleSurfaceBatch(int x, int z) {
                return naturalSurfaceBatch(x, z, heightAccessor, randomState);
            }

            @Override
            public int constructiveEnvironmentGroundY(int x, int z) {
                return DtcV4ChunkGenerator.this.constructiveEnvironmentGroundY(x, z);
            }
        };
    }

    /** Planned city terrain, including regional city plans. */
    public DtcV4PlannedTerrain plannedTerrain(LevelHeightAccessor heightAccessor, RandomState randomState) {
        return plannedTerrain(heightAccessor, randomState, true);
    }

    /** Planned terrain of the mandatory city plan only; regional plans are ignored. */
    public DtcV4PlannedTerrain mandatoryPlannedTerrain(LevelHeightAccessor heightAccessor, RandomState randomState) {
        return plannedTerrain(heightAccessor, randomState, false);
    }

    /**
     * Resolves the mandatory plan at creation, so a plan bound later is not seen by an earlier
     * view. With includeRegional false, regional plans are never looked up.
     */
    private DtcV4PlannedTerrain plannedTerrain(
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            boolean includeRegional
    ) {
        Objects.requireNonNull(heightAccessor, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        DtcV4CityTerrainPlan plan = requirePlanForPlannedQuery();
        return new DtcV4PlannedTerrain() {
            @Override
            public int baseHeight(int x, int z, Heightmap.Types type) {
                // planForBlock may block on the regional provider for the block's chunk, and
                // throws where the mandatory and regional plans overlap.
                DtcV4CityTerrainPlan terrainPlan = includeRegional ? planForBlock(plan, x, z) : plan;
                return plannedBaseHeight(terrainPlan, x, z, type, heightAccessor, randomState);
            }

            @Override
            public NoiseColumn baseColumn(int x, int z) {
                DtcV4CityTerrainPlan terrainPlan = includeRegional ? planForBlock(plan, x, z) : plan;
                return plannedBaseColumn(terrainPlan, x, z, heightAccessor, randomState);
            }

            @Override
            public ColumnSample sampleColumn(int x, int z) {
                DtcV4CityTerrainPlan terrainPlan = includeRegional ? planForBlock(plan, x, z) : plan;
                return plannedColumnSample(terrainPlan, x, z, heightAccessor, randomState);
            }

            @Override
            public SurfaceSample sampleSurface(int x, int z) {
                DtcV4CityTerrainPlan terrainPlan = includeRegional ? planForBlock(plan, x, z) : plan;
                return plannedSurfaceSample(terrainPlan, x, z, heightAccessor, randomState);
            }

            @Override
            public PreparedSurface sampleSurfaceWithReservation(int x, int z) {
                // The blocking variant: it computes the regional plan for the chunk if it is
                // missing. Integer chunk coordinates come from floorDiv, so block -1 lies in chunk
                // -1.
                DtcV4CityTerrainPlan regional = !includeRegional ? null
                        : regionalPlanForChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)).orElse(null);
                boolean mandatoryOwns = plan.influencesEnvironment(x, z);
                boolean regionalOwns = regional != null && regional.influencesEnvironment(x, z);
                if (mandatoryOwns && regionalOwns) {
                    throw new IllegalStateException(
                            "Mandatory and regional V4 city terrain overlap at " + x + "," + z);
                }
                // A regional plan wins only where it influences the block. The reservation flag is
                // the OR of both plans, so a column reserved by either counts as reserved.
                DtcV4CityTerrainPlan source = regionalOwns ? regional : plan;
                return new PreparedSurface(
                        plannedSurfaceSample(source, x, z, heightAccessor, randomState),
                        plan.isReservedColumn(x, z)
                                || regional != null && regional.isReservedColumn(x, z));
            }

            @Override
            public Optional<PreparedSurface> peekPreparedSurface(int x, int z) {
                // The outer Optional is empty when the regional plan for the chunk is not computed
                // yet. The inner Optional is empty when it is computed and there is no plan.
                // Without regional lookups, the answer is treated as ready with no regional plan.
                Optional<Optional<DtcV4CityTerrainPlan>> prepared = !includeRegional ? Optional.of(Optional.empty())
                        : preparedRegionalPlanForChunk(
                                Math.floorDiv(x, 16),
                                Math.floorDiv(z, 16));
                // Returns empty instead of starting the provider, so this method never triggers
                // regional planning.
                if (prepared.isEmpty()) {
                    return Optional.empty();
                }
                DtcV4CityTerrainPlan regional = prepared.orElseThrow().orElse(null);
                boolean mandatoryOwns = plan.influencesEnvironment(x, z);
                boolean regionalOwns = regional != null && regional.influencesEnvironment(x, z);
                if (mandatoryOwns && regionalOwns) {
                    throw new IllegalStateException(
                            "Mandatory and regional V4 city terrain overlap at " + x + "," + z);
                }
                DtcV4CityTerrainPlan source = regionalOwns ? regional : plan;
                return Optional.of(new PreparedSurface(
                        plannedSurfaceSample(source, x, z, heightAccessor, randomState),
                        plan.isReservedColumn(x, z)
                                || regional != null && regional.isReservedColumn(x, z)));
            }

            @Override
            public DtcV4CityTerrainPlan plan() {
                return plan;
            }
        };
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return DtcBiomeRegistries.OVERWORLD_NOISE_V4.get();
    }

    @Override
    public ChunkGeneratorStructureState m_255169_(
            HolderLookup<StructureSet> structures,
            RandomState randomState,
            long seed) {
        bindSeed(seed);
        synchronized (this) {
            if (requiresCityPlan && cityPlan == null) {
                throw new IllegalStateException(
                        "dtc_overworld_v4 requires a Cities plan before structure-state creation");
            }
            structureStateCreated = true;
        }
        return super.m_255169_(structures, randomState, seed);
    }

    @Override
    public int m_214096_(
            int x,
            int z,
            Heightmap.Types type,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        DtcV4CityTerrainPlan ordinaryPlan = planForOrdinaryQuery();
        DtcV4CityTerrainPlan terrainPlan = ordinaryPlan == null ? null : planForBlock(ordinaryPlan, x, z);
        return terrainPlan == null
                ? naturalBaseHeight(x, z, type, heightAccessor, randomState)
                : plannedBaseHeight(terrainPlan, x, z, type, heightAccessor, randomState);
    }

    @Override
    public NoiseColumn m_214184_(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        DtcV4CityTerrainPlan ordinaryPlan = planForOrdinaryQuery();
        DtcV4CityTerrainPlan terrainPlan = ordinaryPlan == null ? null : planForBlock(ordinaryPlan, x, z);
        return terrainPlan == null
                ? naturalBaseColumn(x, z, heightAccessor, randomState)
                : plannedBaseColumn(terrainPlan, x, z, heightAccessor, randomState);
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(
            Executor executor,
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk) {
        List<DtcV4CityTerrainPlan> plans;
        DtcV4CityTerrainPlan boundPlan;
        synchronized (this) {
            chunkWritingStarted = true;
            boundPlan = cityPlan;
            if (requiresCityPlan && boundPlan == null) {
                throw new IllegalStateException("dtc_overworld_v4 requires a Cities plan before chunk writing");
            }
        }
        // Worked out before the noise fill is scheduled, so an overlap between the mandatory and
        // regional plans throws here, synchronously, and the fill never starts.
        plans = boundPlan == null ? List.of() : plansForChunk(boundPlan, chunk.m_7697_());
        CompletableFuture<ChunkAccess> future = super.m_213974_(
                executor, blender, randomState, structureManager, chunk);
        List<DtcV4RoadCorridorContract.Piece> corridor = roadCorridorPieces(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        // With no plan touching the chunk and no corridor pieces, the superclass future is
        // returned unchanged. Otherwise the rewrites run after the noise fill completes, on
        // whichever thread completes the future.
        return plans.isEmpty() && corridor.isEmpty()
                ? future
                : future.thenApply(written -> {
                    // City environments are written first, mandatory plan before regional, and the
                    // corridor pass comes last. The corridor reads the OCEAN_FLOOR_WG heightmap,
                    // which the environment pass has already refreshed.
                    for (DtcV4CityTerrainPlan plan : plans) {
                        constructEnvironmentChunk(plan, randomState, written);
                    }
                    if (!corridor.isEmpty()) {
                        constructRoadCorridorChunk(corridor, plans, written);
                    }
                    return written;
                });
    }

    /**
     * Moves each column that is not reserved by a city to the corridor's target
     * ground: a higher target is filled with the default block, a lower one is
     * cut down, and everything above the target becomes air.
     */
    void constructRoadCorridorChunk(
            List<DtcV4RoadCorridorContract.Piece> allPieces,
            List<DtcV4CityTerrainPlan> plans,
            ChunkAccess written
    ) {
        // The vertical range comes from the noise settings clipped to the chunk's own height
        // accessor, so the writes stay within the generated noise range rather than the whole
        // build height.
        NoiseSettings written_noise = m_224341_().m_203334_().f_64439_()
                .m_224530_(written.m_183618_());
        int minY = written_noise.f_158688_();
        int height = written_noise.f_64508_();
        if (height <= 0) {
            return;
        }
        // addExact turns an int overflow of the range top into an exception instead of a wrapped
        // value.
        int maxY = Math.addExact(minY, height - 1);
        ChunkPos chunk = written.m_7697_();
        List<DtcV4RoadCorridorContract.Piece> pieces = new ArrayList<>(allPieces.size());
        // Keeps only the pieces whose influence reaches this chunk's block box, so the per-column
        // target lookup sees the smallest list. If none remain, nothing is written.
        for (DtcV4RoadCorridorContract.Piece piece : allPieces) {
            if (piece.influencesBox(chunk.m_45604_(), chunk.m_45605_(),
                    chunk.m_45608_(), chunk.m_45609_())) {
                pieces.add(piece);
            }
        }
        if (pieces.isEmpty()) {
            return;
        }
        // m_62981_ is called on each section top down, and the finally block calls m_63006_ on
        // them in reverse order. Every section that got the first call gets the second, even if a
        // write throws partway.
        List<LevelChunkSection> sections = new ArrayList<>();
        try {
            int minSection = written.m_151564_(minY);
            for (int index = written.m_151564_(maxY); index >= minSection; --index) {
                LevelChunkSection section = written.m_183278_(index);
                section.m_62981_();
                sections.add(section);
            }
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState terrainFill = m_224341_().m_203334_()
                    .f_64440_();
            boolean topologyChanged = false;
            for (int localZ = 0; localZ < 16; ++localZ) {
                int z = chunk.m_45605_() + localZ;
                for (int localX = 0; localX < 16; ++localX) {
                    int x = chunk.m_45604_() + localX;
                    boolean cityOwned = false;
                    for (DtcV4CityTerrainPlan plan : plans) {
                        if (plan.isReservedColumn(x, z)) {
                            cityOwned = true;
                            break;
                        }
                    }
                    if (cityOwned) {
                        continue;
                    }
                    // The heightmap value is the first free y, so subtracting one gives the
                    // current top ground block that the corridor compares against.
                    int before = written.m_5885_(
                            Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ) - 1;
                    OptionalInt planned
                            = DtcV4RoadCorridorContract.targetGroundY(pieces, x, z, before);
                    if (planned.isEmpty()) {
                        continue;
                    }
                    // The target is clamped to [minY, maxY - 1], which leaves at least one air
                    // block. Example: with minY -64 and maxY 319, a planned 400 becomes 318, and a
                    // planned -80 becomes -64.
                    int target = Math.max(minY, Math.min(maxY - 1, planned.getAsInt()));
                    // topologyChanged stays false when no column moves, which saves the heightmap
                    // refresh below.
                    if (target == before) {
                        continue;
                    }
                    topologyChanged = true;
                    // Raising fills the default block from just above the old ground up to the
                    // target. Lowering sets the target solid and extends it downward through every
                    // block that lacks support.
                    if (target > before) {
                        int fill = Math.max(before + 1, minY);
                        for (int y = fill; y <= target; ++y) {
                            setPlannedState(written, pos.m_122178_(x, y, z),
                                    localX, localZ, terrainFill);
                        }
                    } else {
                        setPlannedState(written, pos.m_122178_(x, target, z),
                                localX, localZ, terrainFill);
                        for (int y = target - 1; y >= minY
                                && lacksSupport(written.m_8055_(
                                        pos.m_122178_(x, y, z))); --y) {
                            setPlannedState(written, pos, localX, localZ, terrainFill);
                        }
                    }
                    // Everything above the target up to maxY becomes air, which also clears blocks
                    // left over from a lowered column.
                    for (int y = target + 1; y <= maxY; ++y) {
                        setPlannedState(written, pos.m_122178_(x, y, z),
                                localX, localZ, AIR);
                    }
                }
            }
            // setPlannedState writes straight into sections, so the two worldgen heightmaps are
            // fetched from the chunk and recomputed with Heightmap.m_64256_ after any change.
            if (topologyChanged) {
                EnumSet<Heightmap.Types> types = EnumSet.of(
                        Heightmap.Types.OCEAN_FLOOR_WG,
                        Heightmap.Types.WORLD_SURFACE_WG);
                for (Heightmap.Types type : types) {
                    written.m_6005_(type);
                }
                Heightmap.m_64256_(written, types);
            }
        } finally {
            for (LevelChunkSection section : J17Lists.reversed(sections)) {
                section.m_63006_();
            }
        }
    }

    /**
     * Temporarily extends the carving mask over columns that a city excludes
     * from open breaks or that a road corridor paves; the previous mask is
     * restored before returning.
     */
    @Override
    public void m_213679_(
            WorldGenRegion level,
            long seed,
            RandomState randomState,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk,
            GenerationStep.Carving step) {
        // Carving step. Plans and corridor pieces are gathered first. If both are empty, or the
        // chunk is not a ProtoChunk that can supply a carving mask, the superclass carves
        // unchanged.
        DtcV4CityTerrainPlan ordinaryPlan = planForOrdinaryQuery();
        List<DtcV4CityTerrainPlan> plans
                = ordinaryPlan == null ? List.of() : plansForChunk(ordinaryPlan, chunk.m_7697_());
        List<DtcV4RoadCorridorContract.Piece> roadCorridor = roadCorridorPieces(
                chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        if ((plans.isEmpty() && roadCorridor.isEmpty()) || !(chunk instanceof ProtoChunk protoChunk)) {
            super.m_213679_(
                    level, seed, randomState, biomeManager, structureManager, chunk, step);
            return;
        }
        ChunkPos pos = chunk.m_7697_();
        // One flag per column, at index x | z << 4, so local (3, 2) sits at index 35. A column is
        // flagged when any plan excludes open breaks there, or a corridor paves it.
        boolean[] openColumn = new boolean[16 * 16];
        boolean anyOpenColumn = false;
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                int blockX = pos.m_45604_() + x;
                int blockZ = pos.m_45605_() + z;
                boolean column = plans.stream().anyMatch(p -> p.excludesOpenBreaks(blockX, blockZ));
                column = column || !roadCorridor.isEmpty()
                        && DtcV4RoadCorridorContract.pavedColumn(roadCorridor, blockX, blockZ);
                openColumn[x | z << 4] = column;
                anyOpenColumn |= column;
            }
        }
        // portCarvingFilter returns its second argument unless overridden. Here that is null, so
        // only an override can add a filter.
        CarvingMask.Filter filter = portCarvingFilter(chunk, null);
        if (!anyOpenColumn && filter == null) {
            super.m_213679_(
                    level, seed, randomState, biomeManager, structureManager, chunk, step);
            return;
        }
        // The previous additional mask is kept so the finally block can restore it exactly.
        // Carving of other steps and later calls then see the unchanged mask.
        CarvingMask carvingMask = protoChunk.m_183613_(step);
        CarvingMask.Mask previous
                = ((DtcCarvingMaskAccessor) carvingMask).dtcBiomes$getAdditionalMask();
        // The old mask is wrapped rather than replaced, so positions already set stay set. Flagged
        // columns read as set at every y for this carving step, and so do positions the carving
        // filter refuses. Coordinates are masked with & 15 to local column indices.
        carvingMask.m_196710_((lx, ly, lz) -> previous.m_196716_(lx, ly, lz)
                || openColumn[(lx & 15) | ((lz & 15) << 4)]
                || filter != null && !filter.test(lx, ly, lz));
        try {
            super.m_213679_(level, seed, randomState, biomeManager, structureManager, chunk, step);
        } finally {
            // Restored in finally, so an exception from carving does not leave the extended mask
            // installed.
            carvingMask.m_196710_(previous);
        }
    }

    /**
     * The filter the carvers of a city or corridor chunk must pass (true where they may cut), on
     * top of the city's open-break and paved columns; the game's own carving has none (null).
     * Add-ons narrow it here.
     */
    CarvingMask.Filter portCarvingFilter(ChunkAccess chunk, CarvingMask.Filter vanillaFilter) {
        return vanillaFilter;
    }

    /**
     * Replaces structure starts installed during this generation with the
     * invalid start when their pieces touch a city reservation or a paved
     * road-corridor band.
     */
    @Override
    public void m_255037_(
            RegistryAccess registryAccess,
            ChunkGeneratorStructureState structureState,
            StructureManager structureManager,
            ChunkAccess chunk,
            StructureTemplateManager templateManager) {
        DtcV4CityTerrainPlan ordinaryPlan = planForOrdinaryQuery();
        List<DtcV4CityTerrainPlan> plans = ordinaryPlan == null ? List.of() : plansForChunk(ordinaryPlan, chunk.m_7697_());
        // Snapshot of the starts before the superclass places new ones.
        // wasInstalledDuringGeneration compares each current start with this earlier entry, so
        // starts already present before this call are left alone.
        var generationStarts = Map.copyOf(chunk.m_6633_());
        super.m_255037_(registryAccess, structureState, structureManager, chunk, templateManager);
        if (chunk.m_6633_().isEmpty()) {
            return;
        }
        // Iterates a copy, because the loop body replaces entries in the chunk's own start map.
        for (var entry : List.copyOf(chunk.m_6633_().entrySet())) {
            Structure structure = entry.getKey();
            StructureStart start = entry.getValue();
            if (structure == null
                    || start == null
                    || !DtcV4StructureExclusion.wasInstalledDuringGeneration(
                            (StructureStart) generationStarts.get(structure), start)) {
                continue;
            }
            // Starts that are already the invalid start, or for which m_73603_ returns false, have
            // nothing to suppress.
            if (start == StructureStart.f_73561_ || !start.m_73603_()) {
                continue;
            }
            int pieceCount = 0;
            String geometrySource = "actual_pieces";
            List<BoundingBox> structureBoxes;
            // Exact piece boxes are preferred. A null piece or any other RuntimeException while
            // reading them falls back to the start's aggregate box, or to no box when that is null
            // too.
            try {
                List<StructurePiece> pieces = start.m_73602_();
                pieceCount = pieces.size();
                List<BoundingBox> accumulated = new ArrayList<>(pieces.size());
                for (StructurePiece piece : pieces) {
                    if (piece == null || piece.m_73547_() == null) {
                        throw new IllegalStateException("structure start contains a null piece");
                    }
                    accumulated.add(piece.m_73547_());
                }
                structureBoxes = List.copyOf(accumulated);
            } catch (RuntimeException reason) {
                geometrySource = "aggregate_fallback";
                BoundingBox boundingBox = start.m_73601_();
                structureBoxes = boundingBox == null ? List.of() : List.of(boundingBox);
            }
            // Besides the mandatory plan and the chunk's plans, regional plans are looked up
            // around each box, so a structure reaching into a neighbouring regional city is still
            // caught.
            List<DtcV4CityTerrainPlan> suppressionPlans = structurePlansForBoxes(
                    ordinaryPlan, plans, structureBoxes);
            // structureBoxes is assigned in both the try and the catch branch, so it is copied
            // into the final local boxes for use in the lambda.
            List<BoundingBox> boxes = structureBoxes;
            boolean exactCityReservation = !boxes.isEmpty()
                    && suppressionPlans.stream()
                            .anyMatch(plan -> DtcV4StructureExclusion
                                    .intersectsReservedArea(plan, boxes));
            String underlyingConnector = "exact_city_reservation";
            // The corridor check runs only when no city reservation matched, so the label records
            // the rule that actually triggered the suppression.
            if (!exactCityReservation && roadCorridorProvider != null && !boxes.isEmpty()) {
                exactCityReservation = roadCorridorTouches(boxes);
                underlyingConnector = "road_corridor_paved_band";
            }
            if (!exactCityReservation) {
                continue;
            }
            // The whole start is replaced, not just the overlapping pieces, and the replacement is
            // logged with the structure's registry id when one exists.
            chunk.m_213792_(structure, StructureStart.f_73561_);
            ResourceLocation structureId = registryAccess
                    .m_6632_(Registries.f_256944_)
                    .map(registry -> registry.m_7981_(structure)).orElse(null);
            LOGGER.info(
                    "DTC_BIOMES_V4_FOREIGN_STRUCTURE_SUPPRESSED chunk={},{} structure={} "
                    + "pieces_examined={} geometry_source={} replacement=INVALID_START whole_start=true "
                    + "before_references_noise_features=true scope={} terrain_halo_used=false",
                    chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_,
                    structureId == null ? "<unregistered>" : structureId,
                    pieceCount,
                    geometrySource,
                    underlyingConnector);
        }
    }

    /**
     * Exact-block touch between structure boxes and the paved corridor band,
     * bounded to 256 candidate chunk visits.
     */
    private boolean roadCorridorTouches(List<BoundingBox> boxes) {
        // The budget is shared by every box of the start and counts chunk visits, not boxes.
        // Example: one box spanning 20x20 chunks needs 400 visits, so after 256 the method returns
        // false, and the structure is kept unless a touch was found earlier.
        int visitBudget = 256;
        for (BoundingBox box : boxes) {
            int minChunkX = Math.floorDiv(box.m_162395_(), 16);
            int maxChunkX = Math.floorDiv(box.m_162399_(), 16);
            int minChunkZ = Math.floorDiv(box.m_162398_(), 16);
            int maxChunkZ = Math.floorDiv(box.m_162401_(), 16);
            for (int x = minChunkX; x <= maxChunkX; ++x) {
                for (int z = minChunkZ; z <= maxChunkZ; ++z) {
                    if (--visitBudget < 0) {
                        return false;
                    }
                    List<DtcV4RoadCorridorContract.Piece> pieces
                            = roadCorridorPieces(x, z);
                    if (pieces.isEmpty()) {
                        continue;
                    }
                    // Clips the box to this chunk's block range before asking about the paved
                    // band. Example: a box spanning x 10..40, checked in chunk x=1 (blocks
                    // 16..31), tests 16..31.
                    int minX = Math.max(box.m_162395_(), x << 4);
                    int maxX = Math.min(box.m_162399_(), (x << 4) + 15);
                    int minZ = Math.max(box.m_162398_(), z << 4);
                    int maxZ = Math.min(box.m_162401_(), (z << 4) + 15);
                    if (DtcV4RoadCorridorContract.pavedBandTouchesBox(
                            pieces, minX, minZ, maxX, maxZ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first call checks the settings' value against 63 and binds the biome source before
     * recording the seed, so a failure leaves the generator unbound. Later calls only confirm that
     * the seed is the same.
     */
    synchronized void bindSeed(long seed) {
        SeedBinding existing = seedBinding;
        if (existing != null) {
            requireSameSeed(existing.worldSeed(), seed);
            return;
        }
        if (m_224341_().m_203334_().f_64444_() != 63) {
            throw new IllegalArgumentException("V4 noise settings must use sea level 63");
        }
        biomeSource.bindSeed(seed);
        seedBinding = new SeedBinding(seed);
    }

    private SeedBinding requireSeedBinding() {
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("V4 generator seed is not bound");
        }
        return binding;
    }

    /**
     * Null means natural terrain: no plan is bound and none is required. When a plan is required
     * but missing, this throws and points callers to naturalTerrain().
     */
    private DtcV4CityTerrainPlan planForOrdinaryQuery() {
        DtcV4CityTerrainPlan plan = cityPlan;
        if (requiresCityPlan && plan == null) {
            throw new IllegalStateException(
                    "dtc_overworld_v4 requires a Cities plan; use naturalTerrain() while planning");
        }
        return plan;
    }

    /**
     * Planned-terrain views need a plan, whether or not requires_city_plan is set.
     */
    private DtcV4CityTerrainPlan requirePlanForPlannedQuery() {
        DtcV4CityTerrainPlan plan = cityPlan;
        if (plan == null) {
            throw new IllegalStateException("planned terrain is unavailable before Cities plan binding");
        }
        return plan;
    }

    /** The regional plan owns a block it influences; overlapping the mandatory plan is an error. */
    private DtcV4CityTerrainPlan planForBlock(DtcV4CityTerrainPlan mandatoryPlan, int x, int z) {
        // The overlap check only matters when the regional plan influences the block, so blocks
        // that only the mandatory plan touches never trigger the regional error.
        boolean mandatoryInfluence = mandatoryPlan.influencesEnvironment(x, z);
        Optional<DtcV4CityTerrainPlan> regional = regionalPlanForChunk(
                Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        if (regional.isEmpty() || !regional.orElseThrow().influencesEnvironment(x, z)) {
            return mandatoryPlan;
        }
        if (mandatoryInfluence) {
            throw new IllegalStateException(
                    "Mandatory and regional V4 city terrain overlap at " + x + "," + z);
        }
        return regional.orElseThrow();
    }

    /**
     * The mandatory plan if it influences the chunk, then the chunk's regional
     * plan; their influence must not overlap inside the chunk.
     */
    private List<DtcV4CityTerrainPlan> plansForChunk(DtcV4CityTerrainPlan mandatoryPlan, ChunkPos pos) {
        // The mandatory plan is included only when its influence box intersects the chunk. The
        // regional plan was already checked to reach the chunk when it was resolved, so it is
        // included whenever present.
        ArrayList<DtcV4CityTerrainPlan> plans = new ArrayList<>(2);
        if (mandatoryPlan.intersectsEnvironmentInfluence(
                pos.m_45604_(), pos.m_45605_(), pos.m_45608_(), pos.m_45609_())) {
            plans.add(mandatoryPlan);
        }
        Optional<DtcV4CityTerrainPlan> regional = regionalPlanForChunk(pos.f_45578_, pos.f_45579_);
        if (regional.isPresent()) {
            DtcV4CityTerrainPlan regionalPlan = regional.orElseThrow();
            // A block-by-block test over all 256 columns, since intersecting influence boxes alone
            // do not prove that the two plans claim the same block.
            boolean overlapsMandatory = plans.stream()
                    .anyMatch(plan -> overlapsInfluenceInsideChunk(plan, regionalPlan, pos));
            if (overlapsMandatory) {
                throw new IllegalStateException(
                        "Mandatory and regional V4 city terrain overlap in chunk "
                                + pos.f_45578_ + "," + pos.f_45579_);
            }
            plans.add(regionalPlan);
        }
        return List.copyOf(plans);
    }

    /** Idempotently evaluates one untrusted supplier-owned chunk coordinate. */
    private Optional<DtcV4CityTerrainPlan> regionalPlanForChunk(int chunkX, int chunkZ) {
        // The provider is read once, so this call keeps working against it even if a later read
        // differs.
        RegionalCityPlanProvider provider = regionalCityPlanProvider;
        if (provider == null) {
            return Optional.empty();
        }
        long key = packChunk(chunkX, chunkZ);
        boolean owner = false;
        CompletableFuture<Optional<DtcV4CityTerrainPlan>> future;
        // Only the thread that puts the new future into the map becomes the owner. Every later
        // caller for the key gets the same future and waits on it, so the provider runs once per
        // key at a time.
        synchronized (regionalPlansByChunk) {
            future = regionalPlansByChunk.get(key);
            if (future == null) {
                future = new CompletableFuture<>();
                regionalPlansByChunk.put(key, future);
                owner = true;
                trimCompletedRegionalPlans();
            }
        }
        // The owner evaluates outside the monitor, so other chunks' lookups are not held up by a
        // slow provider.
        if (owner) {
            try {
                future.complete(resolveRegionalPlanForChunk(provider, chunkX, chunkZ));
            } catch (Throwable throwable) {
                // A failed future is removed so the next call retries the key. remove(key, future)
                // leaves any newer future for the same key untouched. The owner then reaches join
                // and rethrows, like the waiters.
                future.completeExceptionally(throwable);
                synchronized (regionalPlansByChunk) {
                    regionalPlansByChunk.remove(key, future);
                }
            }
        }
        // Trimming happens again after join, because eviction skips pending futures. A future that
        // was pending at insertion time may only now be removable.
        try {
            Optional<DtcV4CityTerrainPlan> result = future.join();
            synchronized (regionalPlansByChunk) {
                // Waiters may make a completed future eligible only after the
                // owner has published its result.
                trimCompletedRegionalPlans();
            }
            return result;
        } catch (CompletionException completionException) {
            // join wraps the failure in CompletionException. Runtime exceptions and errors are
            // unwrapped so callers see the provider's own exception, and anything else stays
            // wrapped.
            if (completionException.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (completionException.getCause() instanceof Error error) {
                throw error;
            }
            throw completionException;
        }
    }

    /** Read-only peek; absence means the entry is missing or not yet complete. */
    private Optional<Optional<DtcV4CityTerrainPlan>> preparedRegionalPlanForChunk(int chunkX, int chunkZ) {
        // Never blocks and never starts evaluation. A pending future is reported the same way as a
        // missing one.
        if (regionalCityPlanProvider == null) {
            return Optional.empty();
        }
        CompletableFuture<Optional<DtcV4CityTerrainPlan>> future;
        synchronized (regionalPlansByChunk) {
            future = regionalPlansByChunk.get(packChunk(chunkX, chunkZ));
        }
        if (future == null || !future.isDone()) {
            return Optional.empty();
        }
        return Optional.of(future.join());
    }

    private Optional<DtcV4CityTerrainPlan> resolveRegionalPlanForChunk(
            RegionalCityPlanProvider provider, int chunkX, int chunkZ) {
        // Validates every plan the provider returns: a null Optional, a seed mismatch, or a plan
        // whose influence misses the requested chunk all throw. A thrown error then removes the
        // cache entry in regionalPlanForChunk.
        Optional<DtcV4CityTerrainPlan> result = provider.planForChunk(chunkX, chunkZ);
        Objects.requireNonNull(result, "regional city provider result");
        result.ifPresent(plan -> {
            requireSameSeed(requireSeedBinding().worldSeed(), plan.worldSeed());
            // multiplyExact and addExact fail on chunk coordinates whose block bounds do not fit
            // in an int, instead of checking a wrapped area.
            int minX = Math.multiplyExact(chunkX, 16);
            int minZ = Math.multiplyExact(chunkZ, 16);
            if (!plan.intersectsEnvironmentInfluence(
                    minX, minZ, Math.addExact(minX, 15), Math.addExact(minZ, 15))) {
                throw new IllegalArgumentException(
                        "Regional city provider returned a plan outside requested chunk "
                                + chunkX + "," + chunkZ);
            }
        });
        return result;
    }

    /** Caller must hold the regionalPlansByChunk monitor; pending entries are never evicted. */
    private void trimCompletedRegionalPlans() {
        // Scans in access order and removes the least recently used completed future. If every
        // entry is still pending, it stops with the map above its bound. Example: at 8193 entries
        // with a pending first entry and a done second one, the second is removed.
        while (regionalPlansByChunk.size() > MAX_CACHED_REGIONAL_CHUNKS) {
            Long oldest = null;
            for (var candidate : regionalPlansByChunk.entrySet()) {
                if (candidate.getValue().isDone()) {
                    oldest = candidate.getKey();
                    break;
                }
            }
            if (oldest == null) {
                return;
            }
            regionalPlansByChunk.remove(oldest);
        }
    }

    private List<DtcV4CityTerrainPlan> regionalPlansIntersecting(
            int minX, int minZ, int maxX, int maxZ) {
        RegionalCityPlanProvider provider = regionalCityPlanProvider;
        if (provider == null) {
            return List.of();
        }
        // Copies the provider's list, which rejects null elements. The checks below run on this
        // copy.
        List<DtcV4CityTerrainPlan> result = List.copyOf(Objects.requireNonNull(
                provider.plansIntersecting(minX, minZ, maxX, maxZ),
                "regional city provider intersection result"));
        // Enforces the interface's 64-plan bound on the provider's result, including for providers
        // that override plansIntersecting.
        if (result.size() > RegionalCityPlanProvider.MAX_PLANS_PER_QUERY) {
            throw new IllegalArgumentException(
                    "Regional city provider exceeded its bounded result count");
        }
        var identities = new IdentityHashMap<DtcV4CityTerrainPlan, Boolean>();
        for (DtcV4CityTerrainPlan plan : result) {
            Objects.requireNonNull(plan, "regional city plan");
            requireSameSeed(requireSeedBinding().worldSeed(), plan.worldSeed());
            // Plans are compared by identity: the same instance twice is rejected, while two equal
            // but distinct instances both pass.
            if (identities.put(plan, Boolean.TRUE) != null) {
                throw new IllegalArgumentException("Regional city provider repeated one plan instance");
            }
            // Every returned plan's influence must reach into the queried bounds.
            if (!plan.intersectsEnvironmentInfluence(minX, minZ, maxX, maxZ)) {
                throw new IllegalArgumentException(
                        "Regional city provider returned a plan outside requested bounds");
            }
        }
        return result;
    }

    private List<DtcV4CityTerrainPlan> structurePlansForBoxes(
            DtcV4CityTerrainPlan mandatoryPlan, List<DtcV4CityTerrainPlan> chunkPlans,
            List<BoundingBox> boxes) {
        // Identity de-duplication keeps the first occurrence: the mandatory plan first, then chunk
        // plans, then regional plans in tile order.
        var seen = new IdentityHashMap<DtcV4CityTerrainPlan, Boolean>();
        ArrayList<DtcV4CityTerrainPlan> plans = new ArrayList<>();
        if (mandatoryPlan != null) {
            seen.put(mandatoryPlan, Boolean.TRUE);
            plans.add(mandatoryPlan);
        }
        for (DtcV4CityTerrainPlan plan : chunkPlans) {
            if (seen.put(plan, Boolean.TRUE) == null) {
                plans.add(plan);
            }
        }
        // Each box is tiled separately. An oversized box skips only its regional lookup; the
        // mandatory and chunk plans gathered above still apply to it.
        for (BoundingBox box : boxes) {
            List<RegionalQueryBounds> tiles = regionalStructureQueryTiles(box);
            if (tiles.isEmpty()) {
                // Oversized box: the regional lookup is skipped and logged.
                LOGGER.warn(
                        "DTC_BIOMES_V4_REGIONAL_STRUCTURE_LOOKUP_SKIPPED bounds=({},{})..({},{}) "
                        + "reason=oversize maximum_tiles={} action=retain_unless_preselected",
                        box.m_162395_(), box.m_162398_(), box.m_162399_(), box.m_162401_(),
                        MAX_STRUCTURE_QUERY_TILES);
                continue;
            }
            for (RegionalQueryBounds tile : tiles) {
                for (DtcV4CityTerrainPlan plan : regionalPlansIntersecting(
                        tile.minBlockX(), tile.minBlockZ(), tile.maxBlockX(), tile.maxBlockZ())) {
                    if (seen.put(plan, Boolean.TRUE) == null) {
                        plans.add(plan);
                    }
                }
            }
        }
        return List.copyOf(plans);
    }

    /**
     * Covers one structure box with query tiles of at most 64x64 chunks, clamped
     * to the box; empty when more than four tiles would be needed.
     */
    static List<RegionalQueryBounds> regionalStructureQueryTiles(BoundingBox box) {
        Objects.requireNonNull(box, "structure box");
        int minChunkX = Math.floorDiv(box.m_162395_(), 16);
        int minChunkZ = Math.floorDiv(box.m_162398_(), 16);
        int maxChunkX = Math.floorDiv(box.m_162399_(), 16);
        int maxChunkZ = Math.floorDiv(box.m_162401_(), 16);
        // Widths are computed in long so a box spanning most of the int range cannot overflow.
        long widthChunks = (long) maxChunkX - minChunkX + 1L;
        long depthChunks = (long) maxChunkZ - minChunkZ + 1L;
        // Ceiling division into 64-chunk tiles. Example: chunks 0..127 give width 128 and (127 /
        // 64) + 1 = 2 tiles, while chunks 0..6 give 1 tile.
        long widthTiles = Math.floorDiv(widthChunks - 1L, STRUCTURE_QUERY_TILE_CHUNKS) + 1L;
        long depthTiles = Math.floorDiv(depthChunks - 1L, STRUCTURE_QUERY_TILE_CHUNKS) + 1L;
        if (Math.multiplyExact(widthTiles, depthTiles) > MAX_STRUCTURE_QUERY_TILES) {
            return List.of();
        }

        // Tiles go row by row along z, then x. Each tile's block range is clamped to the box, so
        // only the outer edges fall short of whole chunks. Example: a box x 0..2047, z 0..100
        // gives two tiles, x 0..1023 and x 1024..2047, both with z 0..100.
        ArrayList<RegionalQueryBounds> tiles = new ArrayList<>(Math.toIntExact(widthTiles * depthTiles));
        for (long tileZ = 0; tileZ < depthTiles; ++tileZ) {
            int rawMinChunkZ = Math.toIntExact(minChunkZ + tileZ * STRUCTURE_QUERY_TILE_CHUNKS);
            int rawMaxChunkZ = (int) Math.min(maxChunkZ,
                    rawMinChunkZ + (long) STRUCTURE_QUERY_TILE_CHUNKS - 1L);
            int minZ = Math.max(box.m_162398_(), Math.multiplyExact(rawMinChunkZ, 16));
            int maxZ = Math.min(box.m_162401_(),
                    Math.addExact(Math.multiplyExact(rawMaxChunkZ, 16), 15));
            for (long tileX = 0; tileX < widthTiles; ++tileX) {
                int rawMinChunkX = Math.toIntExact(minChunkX + tileX * STRUCTURE_QUERY_TILE_CHUNKS);
                int rawMaxChunkX = (int) Math.min(maxChunkX,
                        rawMinChunkX + (long) STRUCTURE_QUERY_TILE_CHUNKS - 1L);
                int minX = Math.max(box.m_162395_(), Math.multiplyExact(rawMinChunkX, 16));
                int maxX = Math.min(box.m_162399_(),
                        Math.addExact(Math.multiplyExact(rawMaxChunkX, 16), 15));
                tiles.add(new RegionalQueryBounds(minX, minZ, maxX, maxZ));
            }
        }
        return List.copyOf(tiles);
    }

    /**
     * Returns true at the first column both plans influence; a chunk with no shared column costs
     * 256 checks per plan pair.
     */
    private static boolean overlapsInfluenceInsideChunk(
            DtcV4CityTerrainPlan left, DtcV4CityTerrainPlan right, ChunkPos pos) {
        for (int z = pos.m_45605_(); z <= pos.m_45609_(); ++z) {
            for (int x = pos.m_45604_(); x <= pos.m_45608_(); ++x) {
                if (left.influencesEnvironment(x, z) && right.influencesEnvironment(x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts x in the high 32 bits and z's low 32 bits below. XOR and OR agree here because the
     * shifted x has zero low bits, so keys built inline with | elsewhere match. Example: (1, -1)
     * gives 0x1_FFFF_FFFF.
     */
    private static long packChunk(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Goes straight to the superclass, bypassing this class's plan-aware override.
     */
    private int naturalBaseHeight(
            int x,
            int z,
            Heightmap.Types type,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        return super.m_214096_(x, z, type, heightAccessor, randomState);
    }

    int estimatedNaturalGroundY(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        // Maps a single density value v sampled at (x, 0, z) to 128 + 128 * (v - 1). Example: v
        // 1.0 gives 128 and v 0.5 gives 64.
        double estimated = 128.0D + 128.0D * (randomState.m_224578_()
                .f_209388_().m_207386_(new DensityFunction.SinglePointContext(x, 0, z)) - 1.0D);
        // The estimate is clamped to [min build height, max build height - 2]. Example: with -64
        // and 320 the range is -64..318, so an estimate of 400 becomes 318.
        return (int) Math.max(
                heightAccessor.m_141937_(),
                Math.min(heightAccessor.m_151558_() - 1 - 1, Math.round(estimated)));
    }

    private NoiseColumn naturalBaseColumn(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        // Goes straight to the superclass, so no city terrain is applied.
        return super.m_214184_(x, z, heightAccessor, randomState);
    }

    /**
     * The parameters receive block coordinates: sampleColumnBatch passes x and z. Every column in
     * the same horizontal noise cell is sampled in one pass. Settings that do not divide cleanly
     * into cells fall back to the single requested column.
     */
    private Map<Long, DtcV4NaturalTerrain.ColumnSample> naturalColumnBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        NoiseGeneratorSettings settings = m_224341_().m_203334_();
        NoiseSettings noiseSettings = settings.f_64439_()
                .m_224530_(heightAccessor);
        int horizontalScale = noiseSettings.m_189213_();
        int verticalScale = noiseSettings.m_189212_();
        if (horizontalScale <= 0
                || horizontalScale > 16
                || verticalScale <= 0
                || noiseSettings.f_64508_() <= 0
                || Math.floorMod(noiseSettings.f_158688_(), verticalScale) != 0
                || Math.floorMod(noiseSettings.f_64508_(), verticalScale) != 0) {
            return singleNaturalColumnBatch(chunkX, chunkZ, heightAccessor, randomState);
        }

        // Aligns the origin to the cell size with floorDiv, so negatives round down. Example: with
        // scale 4, x 10 gives 8 and x -1 gives -4. The result covers x..x+3.
        long queryOriginX = (long) Math.floorDiv(chunkX, horizontalScale) * horizontalScale;
        long queryOriginZ = (long) Math.floorDiv(chunkZ, horizontalScale) * horizontalScale;
        if (queryOriginX < Integer.MIN_VALUE
                || queryOriginZ < Integer.MIN_VALUE
                || queryOriginX + horizontalScale - 1L > Integer.MAX_VALUE
                || queryOriginZ + horizontalScale - 1L > Integer.MAX_VALUE) {
            return singleNaturalColumnBatch(chunkX, chunkZ, heightAccessor, randomState);
        }
        int originX = (int) queryOriginX;
        int originZ = (int) queryOriginZ;

        // One state array per column, indexed offsetX * scale + offsetZ. Each array is indexed
        // from the bottom of the noise range, which is the layout NoiseColumn(minY, states)
        // expects.
        BlockState[][] columnStates = new BlockState[horizontalScale * horizontalScale][noiseSettings.f_64508_()];
        // DtcDensityMapMemo.construct wraps the construction of the NaturalColumnNoiseChunk.
        NaturalColumnNoiseChunk noiseChunk = DtcDensityMapMemo.construct(() -> new NaturalColumnNoiseChunk(
                randomState,
                originX,
                originZ,
                noiseSettings,
                settings,
                nativeFluidPicker(settings)));
        int minimumCellY = Math.floorDiv(noiseSettings.f_158688_(), verticalScale);
        int cellCountY = Math.floorDiv(noiseSettings.f_64508_(), verticalScale);
        // The m_188791_ call before the loop is matched by m_209248_ in finally, so it also runs
        // when sampling throws.
        noiseChunk.m_188791_();
        try {
            noiseChunk.m_188749_(0);
            // Cells are visited from the top down, and inside a cell the block y runs from localY
            // verticalScale - 1 to 0. The position is set with y, then x, then z, each with its
            // fraction inside the cell, before the state is read.
            for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                noiseChunk.m_188810_(cellY, 0);
                for (int localY = verticalScale - 1; localY >= 0; localY--) {
                    int blockY = (minimumCellY + cellY) * verticalScale + localY;
                    int stateY = cellY * verticalScale + localY;
                    for (int offsetX = 0; offsetX < horizontalScale; offsetX++) {
                        for (int offsetZ = 0; offsetZ < horizontalScale; offsetZ++) {
                            noiseChunk.m_209191_(blockY, (double) localY / verticalScale);
                            noiseChunk.m_209230_(originX + offsetX, (double) offsetX / horizontalScale);
                            noiseChunk.m_209241_(originZ + offsetZ, (double) offsetZ / horizontalScale);
                            BlockState selectedState = noiseChunk.interpolatedState();
                            // A null state from the noise chunk is recorded as the settings'
                            // default block, so no column array keeps a null entry.
                            columnStates[offsetX
                                    * horizontalScale
                                    + offsetZ][stateY] = selectedState == null
                                            ? settings.f_64440_()
                                            : selectedState;
                        }
                    }
                }
            }
        } finally {
            noiseChunk.m_209248_();
        }

        Map<Long, DtcV4NaturalTerrain.ColumnSample> samples = new LinkedHashMap<>();
        for (int offsetX = 0; offsetX < horizontalScale; offsetX++) {
            for (int offsetZ = 0; offsetZ < horizontalScale; offsetZ++) {
                // Same key layout as packChunk, so callers can look up any column of the batch by
                // its block coordinates.
                long key = ((long) (originX + offsetX) << 32)
                        | ((originZ + offsetZ) & 0xffff_ffffL);
                samples.put(key, naturalColumnSample(
                        new NoiseColumn(noiseSettings.f_158688_(), columnStates[offsetX
                                * horizontalScale
                                + offsetZ]),
                        heightAccessor));
            }
        }
        return Map.copyOf(samples);
    }

    /** Fallback that samples only the requested column. */
    private Map<Long, DtcV4NaturalTerrain.ColumnSample> singleNaturalColumnBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        // The map holds exactly the requested column, under the same key layout as the batch
        // result.
        return Map.of(((long) chunkX << 32) | (chunkZ & 0xffff_ffffL), naturalColumnSample(
                naturalBaseColumn(chunkX, chunkZ, heightAccessor, randomState), heightAccessor));
    }

    private DtcV4NaturalTerrain.SurfaceSample naturalSurface(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        NaturalSurfaceAccumulator accumulator = new NaturalSurfaceAccumulator();
        // If native scanning is impossible, the full base column is sampled and its surface is
        // taken, giving the same kind of result more slowly.
        if (!scanNaturalSurface(x, z, heightAccessor, randomState, accumulator)) {
            return naturalColumnSample(
                    naturalBaseColumn(x, z, heightAccessor, randomState), heightAccessor).surface();
        }
        return accumulator.finish(heightAccessor.m_141937_());
    }

    /**
     * Uses the default split at y=48.
     */
    private boolean scanNaturalSurface(
            int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState,
            SurfaceAccumulator accumulator) {
        return scanNaturalSurface(x, z, heightAccessor, randomState, accumulator,
                SPARSE_SURFACE_SPLIT_Y);
    }

    /**
     * Like the ordinary sparse surface scan, but splits the column at the given
     * y instead of {@link #SPARSE_SURFACE_SPLIT_Y}. Null when the column cannot
     * be scanned natively.
     */
    DtcV4NaturalTerrain.SurfaceSample naturalSurfaceWithSplit(
            int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState,
            int requestedSplitY) {
        NaturalSurfaceAccumulator accumulator = new NaturalSurfaceAccumulator();
        if (!scanNaturalSurface(x, z, heightAccessor, randomState, accumulator, requestedSplitY)) {
            return null;
        }
        return accumulator.finish(heightAccessor.m_141937_());
    }

    private boolean scanNaturalSurface(
            int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState,
            SurfaceAccumulator accumulator, int splitY) {
        NoiseGeneratorSettings settings = m_224341_().m_203334_();
        NoiseSettings noiseSettings = settings.f_64439_().m_224530_(heightAccessor);
        // The same settings checks as the batch path. When they fail, false is returned and the
        // caller picks its own fallback.
        if (!canScanNaturalSurface(x, z, noiseSettings)) {
            return false;
        }
        // Scan the slab above splitY first; only if the accumulator is not yet
        // complete, continue in the slab below it.
        NoiseSettings upperSlab = verticalSlab(noiseSettings, splitY, true);
        if (upperSlab == null) {
            // No aligned split inside the column: scan it whole.
            scanNaturalSurfaceSlab(x, z, randomState, settings, noiseSettings, accumulator);
            return true;
        }
        // scanNaturalSurfaceSlab returns true only when the accumulator completed. The accumulator
        // carries over into the lower slab, so hits found above are kept and the lower scan only
        // adds what is missing.
        if (!scanNaturalSurfaceSlab(x, z, randomState, settings, upperSlab, accumulator)) {
            scanNaturalSurfaceSlab(x, z, randomState, settings,
                    verticalSlab(noiseSettings, splitY, false), accumulator);
        }
        return true;
    }

    /** One native top-down column scan over the given (possibly sliced) noise settings. */
    private boolean scanNaturalSurfaceSlab(
            int x, int z, RandomState randomState, NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings, SurfaceAccumulator accumulator) {
        int horizontalScale = noiseSettings.m_189213_();
        int verticalScale = noiseSettings.m_189212_();
        long queryOriginX = (long) Math.floorDiv(x, horizontalScale) * horizontalScale;
        long queryOriginZ = (long) Math.floorDiv(z, horizontalScale) * horizontalScale;
        NaturalColumnNoiseChunk noiseChunk = DtcDensityMapMemo.construct(() -> new NaturalColumnNoiseChunk(
                randomState,
                (int) queryOriginX,
                (int) queryOriginZ,
                noiseSettings,
                settings,
                nativeFluidPicker(settings)));
        int minimumCellY = Math.floorDiv(noiseSettings.f_158688_(), verticalScale);
        int cellCountY = Math.floorDiv(noiseSettings.f_64508_(), verticalScale);
        // Fractions within the cell, using floorMod so negative coordinates work. Example: with
        // scale 4, x -1 gives floorMod 3 and fraction 0.75 in the cell starting at -4.
        double fractionX = (double) Math.floorMod(x, horizontalScale) / horizontalScale;
        double fractionZ = (double) Math.floorMod(z, horizontalScale) / horizontalScale;
        noiseChunk.m_188791_();
        try {
            noiseChunk.m_188749_(0);
            for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                noiseChunk.m_188810_(cellY, 0);
                for (int localY = verticalScale - 1; localY >= 0; localY--) {
                    int blockY = (minimumCellY + cellY) * verticalScale + localY;
                    noiseChunk.m_209191_(blockY, (double) localY / verticalScale);
                    noiseChunk.m_209230_(x, fractionX);
                    noiseChunk.m_209241_(z, fractionZ);
                    BlockState selectedState = noiseChunk.interpolatedState();
                    accumulator.accept(blockY, selectedState == null ? settings.f_64440_() : selectedState);
                    // Stops as soon as the accumulator has all it needs, so a column with a high
                    // surface only samples the top cells.
                    if (accumulator.complete()) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            noiseChunk.m_209248_();
        }
    }

    /**
     * Upper or lower part of the column split at {@code splitY}, keeping the
     * given settings' size factors. Null unless the split lies strictly inside
     * the column and it, the column bottom and top are 16-aligned and the split
     * matches the cell height.
     */
    static NoiseSettings verticalSlab(NoiseSettings noiseSettings, int splitY, boolean upperPart) {
        int columnTop = noiseSettings.f_158688_() + noiseSettings.f_64508_();
        // Example: minY -64, height 384 (top 320), split 48, vertical cell 8. All four alignment
        // checks pass, so the upper slab is minY 48, height 272, and the lower slab is minY -64,
        // height 112.
        if (splitY <= noiseSettings.f_158688_() || splitY >= columnTop
                || Math.floorMod(splitY, 16) != 0
                || Math.floorMod(splitY, noiseSettings.m_189212_()) != 0
                || Math.floorMod(noiseSettings.f_158688_(), 16) != 0
                || Math.floorMod(columnTop, 16) != 0) {
            return null;
        }
        return upperPart
                ? NoiseSettings.m_224525_(splitY, columnTop - splitY,
                        noiseSettings.f_64512_(), noiseSettings.f_64513_())
                : NoiseSettings.m_224525_(noiseSettings.f_158688_(),
                        splitY - noiseSettings.f_158688_(),
                        noiseSettings.f_64512_(), noiseSettings.f_64513_());
    }

    /**
     * Whether the column can be scanned natively: the same cell-size and
     * alignment conditions as {@link #naturalColumnBatch}, and an origin that
     * fits in int range.
     */
    private static boolean canScanNaturalSurface(int x, int z, NoiseSettings noiseSettings) {
        int horizontalScale = noiseSettings.m_189213_();
        int verticalScale = noiseSettings.m_189212_();
        if (horizontalScale <= 0
                || horizontalScale > 16
                || verticalScale <= 0
                || noiseSettings.f_64508_() <= 0
                || Math.floorMod(noiseSettings.f_158688_(), verticalScale) != 0
                || Math.floorMod(noiseSettings.f_64508_(), verticalScale) != 0) {
            return false;
        }
        long queryOriginX = (long) Math.floorDiv(x, horizontalScale) * horizontalScale;
        long queryOriginZ = (long) Math.floorDiv(z, horizontalScale) * horizontalScale;
        return queryOriginX >= Integer.MIN_VALUE
                && queryOriginZ >= Integer.MIN_VALUE
                && queryOriginX + horizontalScale - 1L <= Integer.MAX_VALUE
                && queryOriginZ + horizontalScale - 1L <= Integer.MAX_VALUE;
    }

    /**
     * Native surface samples for the 16x16 block area containing the given
     * column. When the noise settings do not allow a batch scan, only the
     * requested column is sampled.
     */
    private Map<Long, DtcV4NaturalTerrain.SurfaceSample> naturalSurfaceBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        NoiseGeneratorSettings settings = m_224341_().m_203334_();
        NoiseSettings noiseSettings = settings.f_64439_().m_224530_(heightAccessor);
        int horizontalScale = noiseSettings.m_189213_();
        int verticalScale = noiseSettings.m_189212_();
        // blockSize % horizontalScale requires whole cells across the 16-block area. A scale such
        // as 3 falls back to a single column.
        int blockSize = 16;
        if (horizontalScale <= 0
                || horizontalScale > 16
                || verticalScale <= 0
                || noiseSettings.f_64508_() <= 0
                || blockSize % horizontalScale != 0
                || Math.floorMod(noiseSettings.f_158688_(), verticalScale) != 0
                || Math.floorMod(noiseSettings.f_64508_(), verticalScale) != 0) {
            return singleNaturalSurfaceBatch(chunkX, chunkZ, heightAccessor, randomState);
        }

        // The batch always covers the 16-aligned square that contains the column. Example: x -5
        // gives origin -16, covering -16..-1.
        long queryOriginX = (long) Math.floorDiv(chunkX, blockSize) * blockSize;
        long queryOriginZ = (long) Math.floorDiv(chunkZ, blockSize) * blockSize;
        if (queryOriginX < Integer.MIN_VALUE
                || queryOriginZ < Integer.MIN_VALUE
                || queryOriginX + blockSize - 1L > Integer.MAX_VALUE
                || queryOriginZ + blockSize - 1L > Integer.MAX_VALUE) {
            return singleNaturalSurfaceBatch(chunkX, chunkZ, heightAccessor, randomState);
        }
        int originX = (int) queryOriginX;
        int originZ = (int) queryOriginZ;
        // Scan the slab above y=16 first; if any sample stays incomplete, rescan
        // the whole column.
        NoiseSettings upperSlab = verticalSlab(noiseSettings, 16, true);
        NaturalSurfaceAccumulator[] accumulators = scanSurfaceBatch(
                randomState, settings, upperSlab != null ? upperSlab : noiseSettings,
                originX, originZ, blockSize);
        // If any of the 256 columns stays incomplete in the upper slab, all of them are rescanned
        // over the full column with fresh accumulators. The upper results are not carried over.
        if (upperSlab != null && !allSurfaceSamplesComplete(accumulators, blockSize, 0, 0, blockSize)) {
            accumulators = scanSurfaceBatch(
                    randomState, settings, noiseSettings, originX, originZ, blockSize);
        }

        Map<Long, DtcV4NaturalTerrain.SurfaceSample> samples = new LinkedHashMap<>();
        for (int offsetX = 0; offsetX < blockSize; offsetX++) {
            for (int offsetZ = 0; offsetZ < blockSize; offsetZ++) {
                long key = ((long) (originX + offsetX) << 32)
                        | ((originZ + offsetZ) & 0xffff_ffffL);
                samples.put(key, accumulators[offsetX
                        * blockSize
                        + offsetZ].finish(heightAccessor.m_141937_()));
            }
        }
        return Map.copyOf(samples);
    }

    /**
     * Top-down native scan per horizontal noise cell; each cell stops as soon
     * as all its columns' samples are complete.
     */
    private NaturalSurfaceAccumulator[] scanSurfaceBatch(
            RandomState randomState,
            NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings,
            int originX,
            int originZ,
            int blockSize
    ) {
        int horizontalScale = noiseSettings.m_189213_();
        int verticalScale = noiseSettings.m_189212_();
        // Number of horizontal noise cells along each side of the block area; 16 / 4 gives 4 cells
        // per side.
        int sampleBlocks = blockSize / horizontalScale;
        NaturalSurfaceAccumulator[] accumulators
                = new NaturalSurfaceAccumulator[Math.multiplyExact(blockSize, blockSize)];
        for (int index = 0; index < accumulators.length; index++) {
            accumulators[index] = new NaturalSurfaceAccumulator();
        }
        NaturalColumnNoiseChunk noiseChunk = DtcDensityMapMemo.construct(() -> new NaturalColumnNoiseChunk(
                sampleBlocks,
                randomState,
                originX,
                originZ,
                noiseSettings,
                settings,
                nativeFluidPicker(settings)));
        int minimumCellY = Math.floorDiv(noiseSettings.f_158688_(), verticalScale);
        int cellCountY = Math.floorDiv(noiseSettings.f_64508_(), verticalScale);
        noiseChunk.m_188791_();
        try {
            // Each x slice of cells is opened with m_188749_ and followed by m_188804_. Within a
            // slice every z cell is scanned top down and stops early on its own, so cell (1, 2) at
            // scale 4 covers x 4..7 and z 8..11.
            for (int cellX = 0; cellX < sampleBlocks; cellX++) {
                noiseChunk.m_188749_(cellX);
                for (int cellZ = 0; cellZ < sampleBlocks; cellZ++) {
                    int blockX = cellX * horizontalScale;
                    int blockZ = cellZ * horizontalScale;
                    cells:
                    for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                        noiseChunk.m_188810_(cellY, cellZ);
                        for (int localY = verticalScale - 1; localY >= 0; localY--) {
                            int blockY = (minimumCellY + cellY) * verticalScale + localY;
                            for (int offsetX = 0; offsetX < horizontalScale; offsetX++) {
                                for (int offsetZ = 0; offsetZ < horizontalScale; offsetZ++) {
                                    noiseChunk.m_209191_(blockY, (double) localY / verticalScale);
                                    noiseChunk.m_209230_(originX + blockX + offsetX,
                                            (double) offsetX / horizontalScale);
                                    noiseChunk.m_209241_(originZ + blockZ + offsetZ,
                                            (double) offsetZ / horizontalScale);
                                    BlockState selectedState = noiseChunk.interpolatedState();
                                    accumulators[(blockX + offsetX)
                                            * blockSize
                                            + blockZ
                                            + offsetZ].accept(blockY, selectedState == null
                                                    ? settings.f_64440_()
                                                    : selectedState);
                                }
                            }
                            // Checked after each block y, so a cell stops as soon as all its scale
                            // x scale columns are complete, and the other cells are unaffected.
                            if (allSurfaceSamplesComplete(
                                    accumulators, blockSize, blockX, blockZ, horizontalScale)) {
                                break cells;
                            }
                        }
                    }
                }
                noiseChunk.m_188804_();
            }
        } finally {
            noiseChunk.m_209248_();
        }
        return accumulators;
    }

    /**
     * Used when the settings rule out a batch scan. The map holds only the requested column.
     */
    private Map<Long, DtcV4NaturalTerrain.SurfaceSample> singleNaturalSurfaceBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xffff_ffffL);
        DtcV4NaturalTerrain.ColumnSample sample = naturalColumnSample(
                naturalBaseColumn(chunkX, chunkZ, heightAccessor, randomState), heightAccessor);
        return Map.of(key, sample.surface());
    }

    /**
     * Receives states from the top down, one y at a time. complete() tells the scanner when it can
     * stop early.
     */
    private interface SurfaceAccumulator {
        void accept(int y, BlockState state);

        boolean complete();
    }

    private static boolean allSurfaceSamplesComplete(
            NaturalSurfaceAccumulator[] accumulators,
            int blockSize,
            int offsetX,
            int offsetZ,
            int horizontalScale
    ) {
        for (int x = 0; x < horizontalScale; x++) {
            for (int z = 0; z < horizontalScale; z++) {
                if (!accumulators[(offsetX + x) * blockSize + offsetZ + z].complete()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Per-column state for one top-down scan. Calls must come in strictly descending y, since only
     * the first hit of each heightmap is kept.
     */
    private static final class NaturalSurfaceAccumulator implements SurfaceAccumulator {
        private int oceanFloorFreeY;
        private int worldSurfaceFreeY;
        private int worldSurfaceY;
        private boolean needsOceanFloor = true;
        private boolean needsWorldSurface = true;
        private boolean waterAboveOceanFloor;
        /**
         * Set when the world-surface block is one of the four isSurfaceIce blocks. The probe flag
         * then waits until the blocks just below have been checked.
         */
        private boolean iceCapped;
        private boolean iceProbeResolved;
        private boolean waterBelowIce;

        /**
         * Records the first ocean-floor and world-surface hits from the top down.
         * Water between the two marks the column as wet; an ice top additionally
         * probes up to four blocks below it for water.
         */
        @Override
        public void accept(int y, BlockState state) {
            // The ocean-floor test runs first but is applied last, so water in the same block as
            // the floor is not counted as water above it.
            boolean oceanFloorHit = needsOceanFloor && Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(state);
            if (needsWorldSurface && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(state)) {
                worldSurfaceFreeY = y + 1;
                worldSurfaceY = y;
                needsWorldSurface = false;
                iceCapped = isSurfaceIce(state);
                iceProbeResolved = !iceCapped;
            }
            // Water seen between the world surface and the ocean floor marks the column as wet.
            // Lava is not counted, because isSurfaceWater only accepts the two water fluids.
            if (!needsWorldSurface && needsOceanFloor && !oceanFloorHit
                    && isSurfaceWater(state.m_60819_())) {
                waterAboveOceanFloor = true;
            }
            if (oceanFloorHit) {
                oceanFloorFreeY = y + 1;
                needsOceanFloor = false;
            }
            // Example with an ice top at y 62: water at 61 sets waterBelowIce. A block that is not
            // ice at 61, 60 or 59 ends the probe dry. Ice all the way down to 58, which is gap 4,
            // also ends it dry.
            if (!needsWorldSurface && iceCapped && !iceProbeResolved) {
                int gap = worldSurfaceY - y;
                if (gap >= 1 && gap <= 4) {
                    if (isSurfaceWater(state.m_60819_())) {
                        waterBelowIce = true;
                        iceProbeResolved = true;
                    } else if (!isSurfaceIce(state) || gap == 4) {
                        iceProbeResolved = true;
                    }
                }
            }
        }

        @Override
        public boolean complete() {
            // Done once both hits are found and the ice question is settled. An ice top keeps the
            // scan going until the probe resolves, unless water has already been seen.
            return !needsOceanFloor
                    && !needsWorldSurface
                    && (waterAboveOceanFloor || !iceCapped || iceProbeResolved);
        }

        private DtcV4NaturalTerrain.SurfaceSample finish(int minimumY) {
            // A heightmap that never hit falls back to the minimum y, so a column of only air
            // reports both free heights at the bottom of the world.
            int finalOceanFloorFreeY = needsOceanFloor ? minimumY : oceanFloorFreeY;
            int finalWorldSurfaceFreeY = needsWorldSurface ? minimumY : worldSurfaceFreeY;
            boolean finalWaterAboveOceanFloor = !needsWorldSurface
                    && (waterAboveOceanFloor || iceCapped && waterBelowIce);
            return new DtcV4NaturalTerrain.SurfaceSample(
                    finalOceanFloorFreeY, finalWorldSurfaceFreeY, finalWaterAboveOceanFloor);
        }
    }

    /**
     * Scan reader for planned surfaces. It tracks the fluid between the world surface and the
     * ocean floor, and whether the floor block gives dry full support.
     */
    private static final class PlannedSurfaceAccumulator implements SurfaceAccumulator {
        private int oceanFloorFreeY;
        private int worldSurfaceFreeY;
        private boolean needsOceanFloor = true;
        private boolean needsWorldSurface = true;
        private boolean dryFullSupport;
        private DtcV4PlannedTerrain.SurfaceFluid fluid = DtcV4PlannedTerrain.SurfaceFluid.NONE;

        @Override
        public void accept(int y, BlockState state) {
            if (needsWorldSurface && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(state)) {
                worldSurfaceFreeY = y + 1;
                needsWorldSurface = false;
            }
            if (needsOceanFloor) {
                if (Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(state)) {
                    oceanFloorFreeY = y + 1;
                    dryFullSupport = DtcV4PlannedTerrain.SurfaceSample.dryFullSupport(state);
                    needsOceanFloor = false;
                } else if (!needsWorldSurface) {
                    // Fluids are merged only between the world surface and the ocean floor, and
                    // only until the floor is found.
                    fluid = fluid.merge(DtcV4PlannedTerrain.SurfaceFluid.of(state.m_60819_()));
                }
            }
        }

        @Override
        public boolean complete() {
            return !needsOceanFloor && !needsWorldSurface;
        }

        private DtcV4PlannedTerrain.SurfaceSample finish(int minimumY) {
            return new DtcV4PlannedTerrain.SurfaceSample(
                    needsOceanFloor ? minimumY : oceanFloorFreeY,
                    needsWorldSurface ? minimumY : worldSurfaceFreeY,
                    fluid,
                    dryFullSupport);
        }
    }

    /**
     * Fluid levels for the scan-only noise chunks, which do not use aquifer noise. Example: with
     * sea level 63, blocks below y -54 get the lava status and all others the default fluid with
     * level 63. A sea level under -54 lowers the lava limit to it.
     */
    private static Aquifer.FluidPicker nativeFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.f_49991_.m_49966_());
        int seaLevel = settings.f_64444_();
        Aquifer.FluidStatus water = new Aquifer.FluidStatus(seaLevel, settings.f_64441_());
        Aquifer.FluidStatus air = new Aquifer.FluidStatus(
                DimensionType.f_156653_ * 2, AIR);
        return (x, y, z) -> y < Math.min(-54, seaLevel) ? lava : water;
    }

    /**
     * True for exactly four block types; any other state, including other ice-like blocks, does
     * not count.
     */
    private static boolean isSurfaceIce(BlockState state) {
        return state.m_60713_(Blocks.f_50126_)
                || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_)
                || state.m_60713_(Blocks.f_50449_);
    }

    /** Water and flowing water only; lava does not count. */
    private static boolean isSurfaceWater(FluidState fluid) {
        return fluid.m_76152_().m_6212_(Fluids.f_76193_) || fluid.m_76152_().m_6212_(Fluids.f_76192_);
    }

    /**
     * The loop reads from the top of the noise range down and stops once both heightmaps hit. A
     * heightmap that never hits keeps the accessor's minimum y. cellHeight holds the range height,
     * not a cell size.
     */
    private DtcV4NaturalTerrain.ColumnSample naturalColumnSample(
            NoiseColumn column,
            LevelHeightAccessor heightAccessor) {
        NoiseSettings noiseSettings = m_224341_().m_203334_().f_64439_()
                .m_224530_(heightAccessor);
        int minimumY = noiseSettings.f_158688_();
        int cellHeight = noiseSettings.f_64508_();
        int oceanFloorFreeY = heightAccessor.m_141937_();
        int worldSurfaceFreeY = heightAccessor.m_141937_();
        boolean findOceanFloor = true;
        boolean findWorldSurface = true;
        for (int y = minimumY + cellHeight - 1; y >= minimumY && (findOceanFloor || findWorldSurface); y--) {
            BlockState state = column.m_183556_(y);
            if (findOceanFloor && Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(state)) {
                oceanFloorFreeY = y + 1;
                findOceanFloor = false;
            }
            if (findWorldSurface && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(state)) {
                worldSurfaceFreeY = y + 1;
                findWorldSurface = false;
            }
        }
        return new DtcV4NaturalTerrain.ColumnSample(column, oceanFloorFreeY, worldSurfaceFreeY);
    }

    /**
     * An explicit target returns target + 1, the first free y. Columns the plan influences use the
     * environment ground. Other columns fall back to natural noise.
     */
    private int plannedBaseHeight(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            Heightmap.Types type,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        OptionalInt target = plan.targetGroundY(x, z);
        if (target.isPresent()) {
            requireInsideHeightAccessor(target.getAsInt(), heightAccessor);
            return target.getAsInt() + 1;
        }
        if (plan.influencesEnvironment(x, z)) {
            int groundY = environmentGroundY(plan, x, z, heightAccessor, randomState);
            requireInsideHeightAccessor(groundY, heightAccessor);
            BlockState fluid = m_224341_().m_203334_().f_64441_();
            // Example: with ground at 50 and hydrology allowed, a heightmap type whose predicate
            // accepts the default fluid returns 64, just above water reaching y 63. A type that
            // rejects the fluid returns 51.
            if (!plan.excludesHydrology(x, z)
                    && groundY < 63
                    && type.m_64299_().test(fluid)) {
                return 64;
            }
            return groundY + 1;
        }
        return naturalBaseHeight(x, z, type, heightAccessor, randomState);
    }

    private NoiseColumn plannedBaseColumn(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        return plannedColumnSample(plan, x, z, heightAccessor, randomState).column();
    }

    /**
     * Prefers cheap answers: a direct result for explicit targets, then a native top-down scan
     * adjusted by the plan. It falls back to a full planned column only when those cannot give an
     * exact result.
     */
    private DtcV4PlannedTerrain.SurfaceSample plannedSurfaceSample(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        OptionalInt target = plan.targetGroundY(x, z);
        if (target.isPresent()) {
            NoiseGeneratorSettings settings = m_224341_().m_203334_();
            NoiseSettings noiseSettings = settings.f_64439_().m_224530_(heightAccessor);
            int targetGroundY = target.getAsInt();
            BlockState solid = settings.f_64440_();
            // A fast path for explicit targets inside the noise range, when the default block
            // counts for both heightmaps. Both free heights are then target + 1, with no fluid and
            // no noise sampling.
            if (canScanNaturalSurface(x, z, noiseSettings)
                    && targetGroundY >= noiseSettings.f_158688_()
                    && targetGroundY < (long) noiseSettings.f_158688_() + noiseSettings.f_64508_()
                    && Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(solid)
                    && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(solid)) {
                requireInsideHeightAccessor(targetGroundY, heightAccessor);
                return new DtcV4PlannedTerrain.SurfaceSample(
                        targetGroundY + 1,
                        targetGroundY + 1,
                        DtcV4PlannedTerrain.SurfaceFluid.NONE,
                        DtcV4PlannedTerrain.SurfaceSample.dryFullSupport(solid));
            }
        }
        PlannedSurfaceAccumulator accumulator = new PlannedSurfaceAccumulator();
        // Native scanning is impossible with these settings, so the full planned column answers
        // instead.
        if (!scanNaturalSurface(x, z, heightAccessor, randomState, accumulator)) {
            return plannedColumnSample(plan, x, z, heightAccessor, randomState).surface();
        }
        DtcV4PlannedTerrain.SurfaceSample natural = accumulator.finish(heightAccessor.m_141937_());
        // Columns with no target and no influence return the natural scan unchanged.
        if (target.isEmpty() && !plan.influencesEnvironment(x, z)) {
            return natural;
        }
        // The blended ground starts from the scanned natural ocean floor minus one, so the blend
        // here does not run a second height query.
        int groundY = target.orElseGet(() -> environmentGroundY(
                plan, x, z, natural.oceanFloorFreeY() - 1));
        requireInsideHeightAccessor(groundY, heightAccessor);
        NoiseGeneratorSettings settings = m_224341_().m_203334_();
        NoiseSettings noiseSettings = settings.f_64439_().m_224530_(heightAccessor);
        BlockState solid = settings.f_64440_();
        // A ground outside the noise range, or a default block some heightmap does not count,
        // makes the shortcut unsafe, so the full column is built instead.
        if (groundY < noiseSettings.f_158688_()
                || groundY >= (long) noiseSettings.f_158688_() + noiseSettings.f_64508_()
                || !Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(solid)
                || !Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(solid)) {
            return plannedColumnSample(plan, x, z, heightAccessor, randomState).surface();
        }
        int oceanFloor = groundY + 1;
        int worldSurface = groundY + 1;
        DtcV4PlannedTerrain.SurfaceFluid fluid = DtcV4PlannedTerrain.SurfaceFluid.NONE;
        // Only blended ground below 63 gets water, and explicit targets never do. Example: ground
        // 50 with a fluid that only WORLD_SURFACE_WG counts gives world surface 64, ocean floor 51
        // and a reported fluid. If both heightmaps count it, both are 64 and support is judged
        // from the fluid state.
        if (target.isEmpty()
                && !plan.excludesHydrology(x, z)
                && groundY < 63) {
            BlockState defaultFluid = settings.f_64441_();
            // The fluid top is capped at the noise range's top block, so a low range cannot put
            // water above itself.
            int fluidTopY = Math.min(
                    63, noiseSettings.f_158688_() + noiseSettings.f_64508_() - 1);
            if (fluidTopY > groundY
                    && Heightmap.Types.WORLD_SURFACE_WG.m_64299_().test(defaultFluid)) {
                worldSurface = fluidTopY + 1;
            }
            if (fluidTopY > groundY
                    && Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(defaultFluid)) {
                oceanFloor = fluidTopY + 1;
                solid = defaultFluid;
            } else if (worldSurface > oceanFloor) {
                fluid = DtcV4PlannedTerrain.SurfaceFluid.of(defaultFluid.m_60819_());
            }
        }
        return new DtcV4PlannedTerrain.SurfaceSample(
                oceanFloor,
                worldSurface,
                fluid,
                DtcV4PlannedTerrain.SurfaceSample.dryFullSupport(solid));
    }

    /**
     * Starts from the natural base column and, for influenced columns, raises or cuts it to the
     * planned ground. It adds water up to 63 where hydrology applies, then recomputes both free
     * heights from the edited column.
     */
    private DtcV4PlannedTerrain.ColumnSample plannedColumnSample(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        NoiseColumn base = naturalBaseColumn(x, z, heightAccessor, randomState);
        DtcV4NaturalTerrain.ColumnSample natural = naturalColumnSample(base, heightAccessor);
        OptionalInt target = plan.targetGroundY(x, z);
        if (target.isEmpty() && !plan.influencesEnvironment(x, z)) {
            return new DtcV4PlannedTerrain.ColumnSample(
                    base, natural.oceanFloorFreeY(), natural.worldSurfaceFreeY());
        }
        int naturalGroundY = natural.oceanFloorFreeY() - 1;
        int groundY = target.orElseGet(() -> environmentGroundY(
                plan, x, z, naturalGroundY));
        requireInsideHeightAccessor(groundY, heightAccessor);
        BlockState solid = m_224341_().m_203334_().f_64440_();
        // Raising fills from just above the natural ground, but never below the accessor's minimum
        // y.
        if (groundY > naturalGroundY) {
            int bottom = Math.max(naturalGroundY + 1, heightAccessor.m_141937_());
            for (int y = bottom; y <= groundY; y++) {
                base.m_183639_(y, solid);
            }
        }
        // The ground block itself is set solid, and every block below it that lacks support is
        // filled as well, so a cut never leaves the ground hanging over air or fluid.
        base.m_183639_(groundY, solid);
        for (int y = groundY - 1; y >= heightAccessor.m_141937_() && lacksSupport(base.m_183556_(y)); y--) {
            base.m_183639_(y, solid);
        }
        // Clears everything above the ground up to the top build block before any water is added,
        // so old terrain cannot remain above the planned ground.
        for (int y = groundY + 1; y <= heightAccessor.m_151558_() - 1; y++) {
            base.m_183639_(y, AIR);
        }
        // Water goes only on blended ground, never on explicit targets, and only up to y 63.
        // Example: ground 58 gets water at 59..63.
        if (target.isEmpty() && !plan.excludesHydrology(x, z) && groundY < 63) {
            BlockState fluid = m_224341_().m_203334_().f_64441_();
            for (int y = groundY + 1; y <= 63; y++) {
                base.m_183639_(y, fluid);
            }
        }
        // The free heights are recomputed from the edited column, so they reflect any water added.
        DtcV4NaturalTerrain.ColumnSample planned = naturalColumnSample(base, heightAccessor);
        return new DtcV4PlannedTerrain.ColumnSample(
                base, planned.oceanFloorFreeY(), planned.worldSurfaceFreeY());
    }

    /**
     * Within the relief buffer the gentle exterior ground is used without any noise query. Beyond
     * it the natural ground comes from a base-height query and is blended in over
     * environmentBlendBlocks.
     */
    private int environmentGroundY(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        double distance = plan.horizontalDistanceFromFootprints(x, z);
        int exterior = DtcV4GentleTerrain.exteriorGroundY(requireSeedBinding().worldSeed(), x, z, distance);
        int relief = plan.reliefBufferBlocks();
        if (distance <= relief) {
            return exterior;
        }
        int natural = naturalBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, heightAccessor, randomState) - 1;
        double progress = (distance - relief) / plan.environmentBlendBlocks();
        if (progress >= 1.0D) {
            return natural;
        }
        double bounded = Math.max(0.0D, progress);
        // Quintic ease 6t^5 - 15t^4 + 10t^3, with zero slope at both ends. Example: relief 8,
        // blend 20 and distance 18 give t = 0.5 and eased 0.5, so exterior 70 and natural 90
        // become 80.
        double eased = bounded * bounded * bounded * (bounded * (bounded * 6.0D - 15.0D) + 10.0D);
        return (int) Math.round(exterior + (natural - exterior) * eased);
    }

    /**
     * Same blend as above, but the caller supplies the natural ground, so batch scans can feed it
     * without a height query per block.
     */
    private int environmentGroundY(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            int naturalGroundY) {
        double distance = plan.horizontalDistanceFromFootprints(x, z);
        int exterior = DtcV4GentleTerrain.exteriorGroundY(requireSeedBinding().worldSeed(), x, z, distance);
        int relief = plan.reliefBufferBlocks();
        if (distance <= relief) {
            return exterior;
        }
        double progress = (distance - relief) / plan.environmentBlendBlocks();
        if (progress >= 1.0D) {
            return naturalGroundY;
        }
        double bounded = Math.max(0.0D, progress);
        double eased = bounded * bounded * bounded * (bounded * (bounded * 6.0D - 15.0D) + 10.0D);
        return (int) Math.round(exterior + (naturalGroundY - exterior) * eased);
    }

    /**
     * Rewrites the chunk's columns for one plan after the noise fill. Explicit targets and blended
     * environment ground are written directly into sections, with optional water up to 63, and the
     * two worldgen heightmaps are recomputed at the end.
     */
    void constructEnvironmentChunk(DtcV4CityTerrainPlan plan, RandomState randomState, ChunkAccess written) {
        NoiseSettings written_noise = m_224341_().m_203334_().f_64439_()
                .m_224530_(written.m_183618_());
        int minY = written_noise.f_158688_();
        int height = written_noise.f_64508_();
        if (height <= 0) {
            return;
        }
        int maxY = Math.addExact(minY, height - 1);
        List<LevelChunkSection> sections = new ArrayList<>();
        try {
            int minSection = written.m_151564_(minY);
            for (int index = written.m_151564_(maxY); index >= minSection; --index) {
                LevelChunkSection section = written.m_183278_(index);
                section.m_62981_();
                sections.add(section);
            }
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState solid = m_224341_().m_203334_().f_64440_();
            BlockState fluid = m_224341_().m_203334_().f_64441_();
            ChunkPos chunk = written.m_7697_();
            Map<Long, DtcV4NaturalTerrain.SurfaceSample> naturalSurface = null;
            for (int localZ = 0; localZ < 16; ++localZ) {
                int z = chunk.m_45605_() + localZ;
                for (int localX = 0; localX < 16; ++localX) {
                    int x = chunk.m_45604_() + localX;
                    OptionalInt explicitFootprintGround = plan.targetGroundY(x, z);
                    // Columns with no target and no influence stay as noise produced them.
                    if (explicitFootprintGround.isEmpty() && !plan.influencesEnvironment(x, z)) {
                        continue;
                    }
                    double distance = plan.horizontalDistanceFromFootprints(x, z);
                    // Without a target, a column at or beyond the blend distance is left alone.
                    if (explicitFootprintGround.isEmpty()
                            && distance >= plan.environmentBlendBlocks()) {
                        continue;
                    }
                    int targetGroundY;
                    if (explicitFootprintGround.isPresent()) {
                        targetGroundY = explicitFootprintGround.getAsInt();
                    } else if (distance <= plan.reliefBufferBlocks()) {
                        // Within the relief buffer the overload returns the exterior ground before
                        // it uses the natural value, so the 0 passed here is never read.
                        targetGroundY = environmentGroundY(plan, x, z, 0);
                    } else {
                        // The batch is computed at most once per chunk, on the first column that
                        // needs it. It covers the 16-aligned square that holds that column, which
                        // is this whole chunk. When the settings forbid a batch, an empty map
                        // sends every column to the per-block fallback.
                        if (naturalSurface == null) {
                            // One batch scan of the natural surface for this area,
                            // or an empty map when the settings rule it out.
                            NoiseSettings noiseSettings = m_224341_().m_203334_()
                                    .f_64439_().m_224530_(written);
                            naturalSurface = canScanNaturalSurface(x, z, noiseSettings)
                                    && 16 % noiseSettings.m_189213_() == 0
                                    ? naturalSurfaceBatch(x, z, written, randomState)
                                    : Map.of();
                        }
                        DtcV4NaturalTerrain.SurfaceSample sample = naturalSurface.get(
                                ((long) x << 32) | (z & 0xffff_ffffL));
                        // Columns missing from the batch use the slower overload, which queries
                        // natural height through the noise generator.
                        targetGroundY = sample == null
                                ? environmentGroundY(plan, x, z, written, randomState)
                                : environmentGroundY(
                                        plan, x, z, sample.oceanFloorFreeY() - 1);
                    }
                    requireInsideHeightAccessor(targetGroundY, written);
                    // Compared against the OCEAN_FLOOR_WG height read from the chunk written so
                    // far, including earlier plans' writes.
                    int oceanFloor = written.m_5885_(
                            Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
                    // The raise branch only fills upward. The other branch sets the target solid,
                    // fills unsupported blocks beneath it, and turns everything up to maxY into
                    // air.
                    if (targetGroundY > oceanFloor) {
                        int bottom = Math.max(oceanFloor + 1, minY);
                        for (int y = bottom; y <= targetGroundY; ++y) {
                            setPlannedState(
                                    written, pos.m_122178_(x, y, z), localX, localZ, solid);
                        }
                    } else {
                        setPlannedState(
                                written, pos.m_122178_(x, targetGroundY, z), localX, localZ, solid);
                        for (int y = targetGroundY - 1;
                                y >= minY
                                        && lacksSupport(
                                                written.m_8055_(pos.m_122178_(x, y, z)));
                                --y) {
                            setPlannedState(written, pos, localX, localZ, solid);
                        }
                        for (int y = targetGroundY + 1; y <= maxY; ++y) {
                            setPlannedState(
                                    written, pos.m_122178_(x, y, z), localX, localZ, AIR);
                        }
                    }
                    // Water is written only on blended ground below 63 where the plan allows
                    // hydrology; it runs from just above the ground up to 63.
                    if (explicitFootprintGround.isEmpty()
                            && !plan.excludesHydrology(x, z)
                            && targetGroundY < 63) {
                        for (int y = targetGroundY + 1; y <= 63; ++y) {
                            setPlannedState(
                                    written, pos.m_122178_(x, y, z), localX, localZ, fluid);
                        }
                    }
                }
            }
            // Recomputed unconditionally after the loop, since direct section writes do not go
            // through the chunk's own heightmap updates.
            EnumSet<Heightmap.Types> types = EnumSet.of(
                    Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.WORLD_SURFACE_WG);
            for (Heightmap.Types type : types) {
                written.m_6005_(type);
            }
            Heightmap.m_64256_(written, types);
        } finally {
            for (LevelChunkSection section : J17Lists.reversed(sections)) {
                section.m_63006_();
            }
        }
    }

    /**
     * True when the state fails the OCEAN_FLOOR_WG predicate. The downward fills use it to tell
     * what needs filling under a ground block.
     */
    private static boolean lacksSupport(BlockState state) {
        return !Heightmap.Types.OCEAN_FLOOR_WG.m_64299_().test(state);
    }

    /**
     * Writes through the section, with y reduced to the section-local index. Example: y -3 gives
     * -3 & 15 = 13 inside the section that m_151564_ picks for -3.
     */
    private static void setPlannedState(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos pos,
            int localX,
            int localZ,
            BlockState state) {
        LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(pos.m_123342_()));
        section.m_62991_(localX, pos.m_123342_() & 15, localZ, state, false);
    }

    /**
     * Throws IllegalStateException when m_151562_ reports the y for this accessor, with a message
     * naming the y.
     */
    private static void requireInsideHeightAccessor(int y, LevelHeightAccessor heightAccessor) {
        if (heightAccessor.m_151562_(y)) {
            throw new IllegalStateException(
                    "planned target ground is outside the generation height: " + y);
        }
    }

    /**
     * Called inside the constructor's super(...) argument, so it has to be static.
     */
    private static DtcV4BiomeSource requireV4Source(BiomeSource source) {
        if (source instanceof DtcV4BiomeSource dtcV4BiomeSource) {
            return dtcV4BiomeSource;
        }
        throw new IllegalArgumentException("V4 generator requires b7_biomes:macro_regions_v4");
    }

    /**
     * Every binding path uses it. A mismatch is reported as IllegalStateException, whether the
     * seed came from the plan, the provider or a later bindSeed.
     */
    private static void requireSameSeed(long expected, long actual) {
        if (expected != actual) {
            throw new IllegalStateException("V4 worldgen is already bound to another seed");
        }
    }

    /**
     * An immutable record behind a volatile field, so readers see the seed bound as one published
     * value.
     */
    private record SeedBinding(long worldSeed) {
    }

    /** Inclusive block bounds of one regional query tile. */
    record RegionalQueryBounds(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
    }

    /**
     * Bounded provider of optional regional Cities plans for one world seed.
     * A plan returned by {@code planForChunk} must influence the requested chunk.
     */
    public interface RegionalCityPlanProvider {
        /**
         * Upper bound of chunks for one plansIntersecting query; 64x64 chunks is exactly at the
         * limit.
         */
        int MAX_CHUNKS_PER_QUERY = 4096;
        /**
         * Upper bound of plans a single plansIntersecting result may hold;
         * regionalPlansIntersecting checks it.
         */
        int MAX_PLANS_PER_QUERY = 64;

        long worldSeed();

        Optional<DtcV4CityTerrainPlan> planForChunk(int chunkX, int chunkZ);

        /**
         * Distinct plans of all chunks inside the given inclusive block bounds.
         * Rejects inverted bounds and queries over {@link #MAX_CHUNKS_PER_QUERY} chunks.
         */
        default List<DtcV4CityTerrainPlan> plansIntersecting(int minX, int minZ, int maxX, int maxZ) {
            // Bounds are inclusive block coordinates, so min == max is a valid single column.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Regional plan query bounds are inverted");
            }
            int minChunkX = Math.floorDiv(minX, 16);
            int minChunkZ = Math.floorDiv(minZ, 16);
            int maxChunkX = Math.floorDiv(maxX, 16);
            int maxChunkZ = Math.floorDiv(maxZ, 16);
            // Counted in long before the limit check. Example: blocks 0..1023 on both axes give 64
            // x 64 = 4096 chunks and pass, while 0..1039 by 0..1023 give 65 x 64 = 4160 and are
            // rejected.
            long chunkCount = Math.multiplyExact((long) maxChunkX - minChunkX + 1L,
                    (long) maxChunkZ - minChunkZ + 1L);
            if (chunkCount > MAX_CHUNKS_PER_QUERY) {
                throw new IllegalArgumentException("Regional plan query exceeds its bounded chunk count");
            }
            var identities = new IdentityHashMap<DtcV4CityTerrainPlan, Boolean>();
            ArrayList<DtcV4CityTerrainPlan> plans = new ArrayList<>();
            // Chunks are visited z-major and each plan is kept once by identity, so the order of
            // the result follows the first chunk in which each plan appears.
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; ++chunkZ) {
                for (int chunkX = minChunkX; chunkX <= maxChunkX; ++chunkX) {
                    planForChunk(chunkX, chunkZ).ifPresent(plan -> {
                        if (identities.put(plan, Boolean.TRUE) == null) {
                            plans.add(plan);
                        }
                    });
                }
            }
            return List.copyOf(plans);
        }
    }
}

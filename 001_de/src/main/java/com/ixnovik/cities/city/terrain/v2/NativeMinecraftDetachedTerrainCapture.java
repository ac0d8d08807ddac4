/*
 * Runs a preflight plan's targets one after another on a chained future. Each target gets its own
 * detached chunk cache, and its center ProtoChunk is moved through a fixed order of generator
 * calls and status updates. The block and fluid states over the planned column intervals are then
 * read into a palette and classifier facts. Per-target results merge into a CaptureColumns that
 * rejects duplicate columns and caps distinct states at 65536. One capture may be in flight per
 * instance. Targets of the same capture share a bounded, access-ordered cache of neighbour biome
 * snapshots.
 */
package com.ixnovik.cities.city.terrain.v2;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.FluidState;

/** Captures terrain on detached ProtoChunks through the native biome, noise, surface and carver stages and classifies the resulting cells. */
public final class NativeMinecraftDetachedTerrainCapture implements MinecraftDetachedTerrainCapture {
    /**
     * Upper bound on cached neighbour snapshots; a put that takes the cache above this count
     * evicts the least recently accessed entry, so the size is back at this bound when the put
     * returns.
     */
    static final int MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS = 256;
    /**
     * A section holds 4 x 4 x 4 quart cells, which is 64; snapshot lists store them at section *
     * 64 + x * 16 + y * 4 + z.
     */
    private static final int BIOMES_PER_SECTION = 64;

    /**
     * Runs the initial CaptureColumns supplier and the per-target stages that follow the m_213974_
     * call; the package-private constructor lets the caller supply it.
     */
    private final Executor stageExecutor;
    /**
     * Set by compareAndSet when a capture starts, and cleared when its chain completes or fails
     * while being built.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();

    public NativeMinecraftDetachedTerrainCapture() { this(Util.m_183991_()); }

    NativeMinecraftDetachedTerrainCapture(Executor stageExecutor) { this.stageExecutor = Objects.requireNonNull(stageExecutor, "stageExecutor"); }

    @Override
    public CompletableFuture<CapturedExactTerrainSource> capture(
        ServerLevel level,
        ExactTerrainReadClosure readClosure,
        ExactTerrainCellClassifier classifier
    ) {
        // The plan and context are built before the guard is taken, so binding or thread failures
        // throw synchronously and leave the guard untouched.
        var plan = DetachedTerrainCapturePreflight.plan(readClosure);
        var context = captureContext(level, plan, classifier);
        // A second overlapping call gets a failed future instead of an exception and does not
        // disturb the running capture.
        if (!inFlight.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IllegalStateException("A detached terrain capture is already in flight"));
        }
        CompletableFuture<CapturedExactTerrainSource> future;
        try {
            // Targets are chained with thenCompose, so each target starts only after the previous
            // one has added its columns. As a result, CaptureColumns is mutated by one stage at a
            // time, and neighbour snapshots from earlier targets can be reused by later ones.
            CompletableFuture<CaptureColumns> work = CompletableFuture.supplyAsync(CaptureColumns::new, stageExecutor);
            for (var target : plan.targets()) {
                work = work.thenCompose(columns -> captureTarget(context, target).thenApply(capture -> {
                    columns.add(capture);
                    return columns;
                }));
            }
            future = work.thenApply(columns -> {
                // The classifier root is read again after all targets, so a classifier whose
                // rootSha256 no longer matches the descriptor fails the whole capture.
                requireClassifierRoot(context.descriptor(), context.classifier());
                return new CapturedExactTerrainSource(
                    context.descriptor(),
                    plan.readClosureRootSha256(),
                    readClosure.coverage(),
                    columns.facts,
                    columns.states);
            });
        } catch (RuntimeException pipelineFailure) {
            // Clears the guard if building the chain throws; without this the instance would
            // refuse every later capture.
            inFlight.set(false);
            throw pipelineFailure;
        }
        // The returned future is completed only after the guard is cleared, so a caller reacting
        // to completion can start the next capture at once. Cancelling it does not cancel the
        // internal chain.
        var result = new CompletableFuture<CapturedExactTerrainSource>();
        future.whenComplete((source, failure) -> {
            inFlight.set(false);
            if (failure == null) {
                result.complete(source);
            } else {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    private CaptureContext captureContext(
        ServerLevel level,
        DetachedTerrainCapturePreflight.Plan plan,
        ExactTerrainCellClassifier classifier
    ) {
        level = Objects.requireNonNull(level, "level");
        classifier = Objects.requireNonNull(classifier, "classifier");
        // These checks all run on the calling thread before any asynchronous work is queued.
        if (!Objects.requireNonNull(level.m_7654_(), "server").m_18695_()) throw new IllegalStateException("Detached terrain capture must be initiated on the server thread");
        var descriptor = plan.sourceDescriptor();
        if (descriptor.worldSeed() != level.m_7328_()) throw new IllegalArgumentException("Exact terrain world-seed binding differs");
        var level2D = level.m_46472_().m_135782_().toString();
        if (!descriptor.dimensionId().equals(level2D)) throw new IllegalArgumentException("Exact terrain dimension binding differs");
        // addExact throws on overflow rather than wrapping; with a minimum of -64 and a height of
        // 384 the exclusive maximum must be 320.
        var maxY = Math.addExact(level.m_141937_(), level.m_141928_());
        if (descriptor.minimumY() != level.m_141937_() || descriptor.maximumYExclusive() != maxY) {
            throw new IllegalArgumentException("Exact terrain vertical binding differs");
        }
        requireClassifierRoot(descriptor, classifier);
        // The capability check returns the generator typed as NoiseBasedChunkGenerator, which is
        // the type the context record stores.
        var chunkGenerator = MinecraftTerrainCaptureCapability.requireGenerator(level.m_7726_().m_8481_());
        var structureManager = level.m_215010_();
        MinecraftTerrainCaptureCapability.requireStructureManager(structureManager);
        var randomState = level.m_7726_().m_214994_();
        // The same registry is passed twice below, once as biomeRegistry and once as
        // containerFactory.
        var registry = level.m_9598_().m_175515_(Registries.f_256952_);
        return new CaptureContext(
            level,
            chunkGenerator,
            randomState,
            chunkGenerator.m_62218_(),
            structureManager,
            registry,
            registry,
            LevelHeightAccessor.m_186487_(level.m_141937_(), level.m_141928_()),
            level.m_7062_(),
            level.m_7328_(),
            descriptor,
            classifier,
            newCompletedNeighborBiomeCache());
    }

    private CompletableFuture<TargetCapture> captureTarget(
        CaptureContext context,
        DetachedTerrainCapturePreflight.TargetWork target
    ) {
        // Each target builds its own cache, so no ProtoChunk is shared between targets. Only biome
        // snapshots carry over, through the context.
        var chunk = newDetachedTarget(context, target.chunk());
        return prepareSurfaceBiomes(context, chunk)
            .thenCompose(prepared -> {
                // By this point all nine biome chunks are prepared. The region is built for target
                // status ChunkStatus.f_62318_ around the center.
                var region = prepared.region(context, ChunkStatus.f_62318_);
                var structureManager = prepared.structureManager(context, region);
                return context.generator().m_213974_(
                    Util.m_183991_(),
                    Blender.m_190153_(),
                    context.randomState(),
                    structureManager,
                    prepared.center());
            })
            .thenApplyAsync(completed -> {
                // Runs on stageExecutor. The generator must hand back the same center instance,
                // and the status is advanced before surface and carving because each later region
                // is built on it.
                requireSameCenter(chunk.center(), completed, "NOISE");
                chunk.center().m_7150_(ChunkStatus.f_62318_);
                buildSurface(context, chunk);
                carve(context, chunk);
                return classify(context, chunk.center(), target.columns());
            }, stageExecutor);
    }

    /**
     * Walks the nine chunks from surfaceBiomeChunks one at a time. A neighbour with a cached
     * snapshot is restored; any other chunk is run through m_213908_ and raised to
     * ChunkStatus.f_62317_. The center always takes the generator path and is never cached, so its
     * biomes come from the generator within this capture.
     */
    private static CompletableFuture<DetachedTarget> prepareSurfaceBiomes(CaptureContext context, DetachedTarget target) {
        CompletableFuture<DetachedTarget> biomes = CompletableFuture.completedFuture(target);
        for (var neighbor : surfaceBiomeChunks(target.center().m_7697_())) {
            biomes = biomes.thenCompose(prepared -> {
                // The chunk comes from this target's own cache, so it is the instance that later
                // regions will read.
                var chunk = (ProtoChunk) prepared.cache().get(neighbor.f_45578_, neighbor.f_45579_).detachedChunk();
                // A chunk must be fresh: both collections checked here empty, m_183407_ null and
                // m_187679_ false. Anything else fails the target.
                if (!chunk.m_6633_().isEmpty()
                    || !chunk.m_62769_().isEmpty()
                    || chunk.m_183407_() != null
                    || chunk.m_187679_()) {
                    throw new IllegalStateException("Detached biome input is not fresh and structure-free");
                }
                var fromCenterTarget = neighbor.equals(prepared.center().m_7697_());
                // A cache hit sets the neighbour's status itself, so the generator call and
                // remembering are both skipped.
                if (!fromCenterTarget && restoreCompletedNeighborBiomes(
                    context.completedNeighborBiomes(),
                    chunk,
                    context.randomState().m_224579_())) {
                    return CompletableFuture.completedFuture(prepared);
                }
                // The neighbour is raised to ChunkStatus.f_62316_ before a region is built around
                // it for target ChunkStatus.f_62317_.
                chunk.m_7150_(ChunkStatus.f_62316_);
                var region = prepared.region(context, ChunkStatus.f_62317_, chunk);
                return context.generator().m_213908_(
                    Util.m_183991_(),
                    context.randomState(),
                    Blender.m_190153_(),
                    prepared.structureManager(context, region),
                    chunk
                ).thenApply(completed -> {
                    requireSameCenter(chunk, completed, "BIOMES");
                    chunk.m_7150_(ChunkStatus.f_62317_);
                    // Only neighbours that the generator completed are stored; the center is
                    // excluded.
                    if (!fromCenterTarget) rememberCompletedNeighborBiomes(context.completedNeighborBiomes(), chunk);
                    return prepared;
                });
            });
        }
        return biomes;
    }

    static Map<Long, List<Holder<Biome>>> newCompletedNeighborBiomeCache() {
        // The third argument, true, makes the map access-ordered. A get in restore moves that
        // entry to the tail, so iteration starts at the least recently used entry.
        return new LinkedHashMap<>(MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS, 0.75F, true);
    }

    static void rememberCompletedNeighborBiomes(Map<Long, List<Holder<Biome>>> cache, ProtoChunk completedNeighbor) {
        Objects.requireNonNull(cache, "completed neighbour biome cache");
        Objects.requireNonNull(completedNeighbor, "completed neighbour biome origin");
        // Only chunks already at ChunkStatus.f_62317_ may be snapshotted, so the cache never holds
        // partial biome data.
        if (completedNeighbor.m_6415_() != ChunkStatus.f_62317_) {
            throw new IllegalArgumentException("Only a completed BIOMES neighbour can enter the snapshot cache");
        }
        var snapshot = snapshotBiomes(completedNeighbor);
        // The key is the packed long from ChunkPos.m_45589_, matching the lookup in
        // restoreCompletedNeighborBiomes.
        var chunkKey = ChunkPos.m_45589_(completedNeighbor.m_7697_().f_45578_, completedNeighbor.m_7697_().f_45579_);
        // Every access is locked on the map, because LinkedHashMap is not thread-safe and in
        // access order even get reorders it.
        synchronized (cache) {
            cache.put(chunkKey, snapshot);
            // A put on an existing key does not grow the map, so removing the single head entry is
            // always enough.
            if (cache.size() > MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS) {
                var iterator = cache.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Returns false on a miss and leaves the neighbour unchanged. On a hit it writes the stored
     * biomes and sets ChunkStatus.f_62317_. A neighbour that is not fresh throws rather than
     * returning false.
     */
    static boolean restoreCompletedNeighborBiomes(
        Map<Long, List<Holder<Biome>>> cache,
        ProtoChunk freshNeighbor,
        Climate.Sampler sampler
    ) {
        Objects.requireNonNull(cache, "completed neighbour biome cache");
        Objects.requireNonNull(freshNeighbor, "fresh neighbour biome target");
        Objects.requireNonNull(sampler, "biome sampler");
        if (freshNeighbor.m_6415_() != ChunkStatus.f_62315_
            || !freshNeighbor.m_6633_().isEmpty()
            || !freshNeighbor.m_62769_().isEmpty()
            || freshNeighbor.m_183407_() != null
            || freshNeighbor.m_187679_()) throw new IllegalArgumentException("A cached biome snapshot requires a fresh structure-free neighbour");
        List<Holder<Biome>> snapshot;
        synchronized (cache) {
            snapshot = cache.get(ChunkPos.m_45589_(freshNeighbor.m_7697_().f_45578_, freshNeighbor.m_7697_().f_45579_));
        }
        if (snapshot == null) return false;
        restoreBiomeSnapshot(freshNeighbor, sampler, snapshot);
        freshNeighbor.m_7150_(ChunkStatus.f_62317_);
        return true;
    }

    /**
     * Reads the size under the same lock that the writers use.
     */
    static int completedNeighborBiomeCacheSize(Map<Long, List<Holder<Biome>>> cache) {
        Objects.requireNonNull(cache, "completed neighbour biome cache");
        synchronized (cache) { return cache.size(); }
    }

    /**
     * Stores quarts by ascending section, then x, y and z, each from 0 to 3. For example, section
     * 2 with x 1, y 3 and z 0 lands at 128 + 16 + 12 = 156. Null entries are rejected and the
     * result is immutable.
     */
    private static List<Holder<Biome>> snapshotBiomes(ProtoChunk completedNeighbor) {
        var quarts = Math.multiplyExact(completedNeighbor.m_151559_(), BIOMES_PER_SECTION);
        var result = new ArrayList<Holder<Biome>>(quarts);
        for (var section = 0; section < completedNeighbor.m_151559_(); section++) {
            var biomes = completedNeighbor.m_183278_(section).m_187996_();
            for (var x = 0; x < 4; x++) {
                for (var y = 0; y < 4; y++) {
                    for (var z = 0; z < 4; z++) {
                        result.add(Objects.requireNonNull(biomes.m_63087_(x, y, z), "completed neighbour biome"));
                    }
                }
            }
        }
        if (result.size() != quarts) throw new IllegalStateException("Completed neighbour biome snapshot is incomplete");
        return List.copyOf(result);
    }

    /**
     * Replays a snapshot through m_183442_ with a resolver that maps absolute quart coordinates
     * back to the snapshot layout; the sampler argument passed to the resolver is ignored.
     */
    private static void restoreBiomeSnapshot(
        ProtoChunk freshNeighbor,
        Climate.Sampler sampler,
        List<Holder<Biome>> snapshot
    ) {
        var quarts = Math.multiplyExact(freshNeighbor.m_151559_(), BIOMES_PER_SECTION);
        // A snapshot taken from a chunk with a different section count cannot line up with this
        // layout, so it is rejected before anything is written.
        if (snapshot.size() != quarts) throw new IllegalArgumentException("Cached neighbour biome snapshot has a different vertical extent");
        var chunk = freshNeighbor.m_7697_();
        // These origin values are subtracted below to turn absolute quart coordinates into the
        // local 0 to 3 offsets that the snapshot layout uses.
        var minimumQuartX = QuartPos.m_175400_(chunk.m_45604_());
        var minimumQuartZ = QuartPos.m_175400_(chunk.m_45605_());
        var minimumSection = freshNeighbor.m_151560_();
        freshNeighbor.m_183442_((quartX, quartY, quartZ, ignoredSampler) -> {
            var sectionY = QuartPos.m_175406_(quartY);
            var section = Math.subtractExact(sectionY, minimumSection);
            var x = Math.subtractExact(quartX, minimumQuartX);
            // The local y is quartY minus the first quart of its section, so it also falls in 0 to
            // 3.
            var y = Math.subtractExact(quartY, QuartPos.m_175404_(sectionY));
            var z = Math.subtractExact(quartZ, minimumQuartZ);
            // Any request outside this chunk's own sections or its 4 x 4 quart grid throws instead
            // of reading another quart's entry.
            if (section < 0
                || section >= freshNeighbor.m_151559_()
                || x < 0
                || x >= 4
                || y < 0
                || y >= 4
                || z < 0
                || z >= 4) throw new IllegalStateException("Native biome restore requested an out-of-origin quart");
            // Uses the same section * 64 + x * 16 + y * 4 + z layout that snapshotBiomes writes.
            return snapshot.get(section * BIOMES_PER_SECTION + x * 16 + y * 4 + z);
        }, sampler);
    }

    /**
     * Returns the 3 x 3 chunks around the center in dx-major order. For a center of (10, -3) the
     * list starts (9, -4), (9, -3), (9, -2), and the center is the fifth entry.
     */
    static List<ChunkPos> surfaceBiomeChunks(ChunkPos center) {
        Objects.requireNonNull(center, "detached surface center");
        DetachedTerrainCapturePreflight.requireValidHalo(center.f_45578_, center.f_45579_);
        // Requires m_62482_ to link ChunkStatus.f_62319_ to f_62318_ and f_62318_ to f_62317_. If
        // that chain differs, a one-chunk biome halo is no longer assumed, and the capture fails.
        if (ChunkStatus.f_62319_.m_62482_() != ChunkStatus.f_62318_
            || ChunkStatus.f_62318_.m_62482_() != ChunkStatus.f_62317_) throw new IllegalStateException("Native surface biome dependency radius changed");
        var result = new ArrayList<ChunkPos>(9);
        for (var dx = -1; dx <= 1; dx++) {
            for (var dz = -1; dz <= 1; dz++) {
                // addExact makes overflowing chunk coordinates throw.
                result.add(new ChunkPos(Math.addExact(center.f_45578_, dx), Math.addExact(center.f_45579_, dz)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * The generator call is skipped when SharedConstants.m_183707_ is true for the center
     * position, but the status is advanced either way so that later stages see the expected order.
     */
    private static void buildSurface(CaptureContext context, DetachedTarget target) {
        var region = target.region(context, ChunkStatus.f_62319_);
        var structureManager = target.structureManager(context, region);
        if (!SharedConstants.m_183707_(target.center().m_7697_())) {
            context.generator().m_224261_(
                target.center(),
                new WorldGenerationContext(context.generator(), region),
                context.randomState(),
                structureManager,
                region.m_7062_(),
                context.biomeRegistry(),
                Blender.m_190153_());
        }
        target.center().m_7150_(ChunkStatus.f_62319_);
    }

    private static void carve(CaptureContext context, DetachedTarget target) {
        var region = target.region(context, ChunkStatus.f_62320_);
        var structureManager = target.structureManager(context, region);
        // The noise chunk must already exist from the NOISE stage; creating a new one here is an error.
        target.center().m_223012_(access -> {
            throw new IllegalStateException("Detached CARVERS stage lost its no-blending NoiseChunk");
        });
        // Scans every chunk in the cache, not just the region square, for data that would make the
        // carver blend.
        target.cache().forEach(holder -> {
            if (holder.detachedChunk().m_183407_() != null || holder.detachedChunk().m_187675_()) throw new IllegalStateException("Detached CARVERS halo unexpectedly contains blending data");
        });
        Blender.m_197034_(region, target.center());
        // Only the GenerationStep.Carving.AIR step runs here.
        context.generator().m_213679_(
            region,
            context.seed(),
            context.randomState(),
            context.carverBiomeManager(),
            structureManager,
            target.center(),
            GenerationStep.Carving.AIR);
        target.center().m_7150_(ChunkStatus.f_62320_);
    }

    /**
     * A single palette is shared by all columns of the target. Every ColumnData therefore refers
     * to the same observedPalette list, and the indices in each column point into it.
     */
    private static TargetCapture classify(CaptureContext context, ProtoChunk chunk, List<DetachedTerrainCapturePreflight.ColumnWork> columns) {
        var facts = new TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>>();
        var states = new TreeMap<ExactTerrainPatch.ColumnPosition, int[]>();
        var palette = new StatePalette();
        for (var work : columns) {
            var cells = new ArrayList<ExactTerrainPatch.CellFacts>();
            // Sums cellCount over the intervals. toIntExact throws if the sum is outside the int
            // range, and the check below limits a column to between 1 and 8388608 cells.
            var expected = Math.toIntExact(work.intervals().stream().mapToLong(ExactTerrainPatch.YInterval::cellCount).sum());
            if (expected < 1 || expected > 8388608) throw new IllegalArgumentException("Captured state column exceeds the exact cell budget");
            var paletteIndices = new int[expected];
            var writtenStates = 0;
            for (var interval : work.intervals()) {
                for (var y = interval.minimumY(); y < interval.maximumYExclusive(); y++) {
                    // The column's x and z are used directly as block coordinates in the detached
                    // chunk.
                    var position = new BlockPos(work.position().x(), y, work.position().z());
                    var state = chunk.m_8055_(position);
                    var fluid = chunk.m_6425_(position);
                    // Block states and classifier facts are written in the same y order, so index
                    // i in the array and in the facts list describe the same cell.
                    paletteIndices[writtenStates++] = palette.index(state, fluid);
                    cells.add(Objects.requireNonNull(
                        context.classifier().classify(chunk, position, state, fluid),
                        "exact terrain classifier facts"));
                }
            }
            facts.put(work.position(), List.copyOf(cells));
            states.put(work.position(), paletteIndices);
        }
        var observedPalette = List.copyOf(palette.entries);
        var captured = new TreeMap<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData>();
        states.forEach((position, paletteIndices) -> captured.put(
            position,
            new CapturedExactBlockStates.ColumnData(observedPalette, paletteIndices)));
        // Map.copyOf drops the TreeMap ordering; ordering comes back when CaptureColumns merges
        // the maps into its own TreeMaps.
        return new TargetCapture(Map.copyOf(facts), Map.copyOf(captured), observedPalette);
    }

    /**
     * Turns a state pair into two strings. The fluid must be the very object the block state
     * reports from m_60819_, and both owners must round-trip through their registries. The fluid
     * string is its id followed by the sorted Port211 values, joined in brackets; values printing
     * "b" and "a" give "id[a,b]", and no values give just the id.
     */
    static CapturedExactBlockStates.StatePair captureState(BlockState state, FluidState fluid) {
        Objects.requireNonNull(state, "captured block state");
        Objects.requireNonNull(fluid, "captured fluid state");
        if (state.m_60819_() != fluid) throw new IllegalArgumentException("Captured block/fluid state identities disagree");
        var blockId = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        var fluidId = BuiltInRegistries.f_257020_.m_7981_(fluid.m_76152_());
        // Looking the id back up and comparing identity rejects an owner whose id resolves to a
        // different object.
        if (blockId == null || fluidId == null || BuiltInRegistries.f_256975_.m_7745_(blockId) != state.m_60734_() || BuiltInRegistries.f_257020_.m_7745_(fluidId) != fluid.m_76152_()) throw new IllegalArgumentException("Captured state has an unregistered owner");
        var fluidProperties = Port211.values(fluid).stream().map(Object::toString).sorted().toList();
        var canonicalFluid = fluidId + (fluidProperties.isEmpty() ? "" : "[" + String.join(",", fluidProperties) + "]");
        return new CapturedExactBlockStates.StatePair(BlockStateParser.m_116769_(state), canonicalFluid);
    }

    /**
     * Assigns indices from 0 in first-seen order, keyed by BlockState identity. The fluid is not
     * part of the key because index requires it to be the state's own fluid. At most 65536 entries
     * fit, so indices run from 0 to 65535.
     */
    private static final class StatePalette {
        private final IdentityHashMap<BlockState, Integer> ids = new IdentityHashMap<>();
        private final List<CapturedExactBlockStates.StatePair> entries = new ArrayList<>();

        private int index(BlockState state, FluidState fluid) {
            if (state.m_60819_() != fluid) throw new IllegalArgumentException("Captured block/fluid state identities disagree");
            var existing = ids.get(state);
            if (existing != null) return existing;
            if (entries.size() >= 65536) throw new IllegalArgumentException("Observed state palette budget exceeded");
            var nextIndex = entries.size();
            entries.add(NativeMinecraftDetachedTerrainCapture.captureState(state, fluid));
            ids.put(state, nextIndex);
            return nextIndex;
        }
    }

    /**
     * Holds one target's facts and column states by position, together with the palette that the
     * column data points into.
     */
    private record TargetCapture(
        Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts,
        Map<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states,
        List<CapturedExactBlockStates.StatePair> palette
    ) {}

    /**
     * Merges the target results of one capture. The union of their palettes is checked against the
     * same 65536-state cap, counting distinct pairs by equality across all targets.
     */
    private static final class CaptureColumns {
        private final TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts = new TreeMap<>();
        private final TreeMap<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states = new TreeMap<>();
        private final HashSet<CapturedExactBlockStates.StatePair> observedStates = new HashSet<>();

        private void add(TargetCapture capture) {
            // Both maps of a target must cover the same columns, so a merged position always has
            // both facts and states.
            if (!capture.facts().keySet().equals(capture.states().keySet())) throw new IllegalStateException("Detached target facts/state columns differ");
            for (var state : capture.palette()) {
                observedStates.add(state);
                if (observedStates.size() > 65536) {
                    throw new IllegalArgumentException("Aggregate captured state palette budget exceeded");
                }
            }
            capture.facts().forEach((position, columnFacts) -> {
                // A column already merged from an earlier target throws, which fails the whole
                // capture. putIfAbsent leaves the earlier entry in place.
                if (facts.putIfAbsent(position, columnFacts) != null || states.putIfAbsent(position, capture.states().get(position)) != null) {
                    throw new IllegalStateException("Detached capture produced a duplicate column");
                }
            });
        }
    }

    /**
     * Builds a detached cache of radius 8 around the center whose factory makes a new ProtoChunk
     * per position with a null last argument. The center starts at ChunkStatus.f_62316_ and every
     * other chunk at f_62315_, which is the status restore expects for a fresh neighbour.
     */
    private static DetachedTarget newDetachedTarget(CaptureContext context, ChunkPos center) {
        var cache = DetachedChunkCache.create(
            center.f_45578_,
            center.f_45579_,
            8,
            (x, z) -> {
                var chunk = new ProtoChunk(
                    new ChunkPos(x, z),
                    UpgradeData.f_63320_,
                    context.heightAccessor(),
                    context.containerFactory(),
                    null);
                chunk.m_7150_(x == center.f_45578_ && z == center.f_45579_ ? ChunkStatus.f_62316_ : ChunkStatus.f_62315_);
                return new DetachedGenerationChunkHolder(chunk);
            });
        var centerHolder = cache.get(center.f_45578_, center.f_45579_);
        return new DetachedTarget(cache, (ProtoChunk) centerHolder.detachedChunk());
    }

    private static void requireSameCenter(ProtoChunk expected, ChunkAccess completed, String stageName) {
        // Uses identity comparison, because later stages read and write the cached instance, not
        // an equal copy.
        if (completed != expected) throw new IllegalStateException("Detached " + stageName + " stage replaced its center ProtoChunk");
    }

    /**
     * Called both when the context is built and after the last target, with the classifier's root
     * read fresh each time.
     */
    private static void requireClassifierRoot(
        ExactTerrainSourceDescriptor descriptor,
        ExactTerrainCellClassifier classifier
    ) {
        var classifierRoot = Objects.requireNonNull(classifier.rootSha256(), "classifier root SHA-256");
        if (!descriptor.classifierRootSha256().equals(classifierRoot)) throw new IllegalArgumentException("Exact terrain classifier-root binding differs");
    }

    /**
     * Per-capture settings that every target shares. Apart from what the Minecraft objects hold,
     * completedNeighborBiomes is the only mutable part, and it is guarded by its own lock.
     */
    private record CaptureContext(
        ServerLevel level,
        NoiseBasedChunkGenerator generator,
        RandomState randomState,
        BiomeSource biomeSource,
        StructureManager rootStructureManager,
        Registry<Biome> biomeRegistry,
        Registry<Biome> containerFactory,
        LevelHeightAccessor heightAccessor,
        BiomeManager carverBiomeManager,
        long seed,
        ExactTerrainSourceDescriptor descriptor,
        ExactTerrainCellClassifier classifier,
        Map<Long, List<Holder<Biome>>> completedNeighborBiomes
    ) {}

    private record DetachedTarget(DetachedChunkCache cache, ProtoChunk center) {
        StrictDetachedWorldGenRegion region(CaptureContext context, ChunkStatus targetStatus) {
             return region(context, targetStatus, center);
        }

        StrictDetachedWorldGenRegion region(CaptureContext context, ChunkStatus targetStatus, ChunkAccess chunk) {
            var chunkPosition = chunk.m_7697_();
            // The stage chunk must be the very instance held by this cache, so no stage can write
            // to a chunk from outside it.
            if (cache.get(chunkPosition.f_45578_, chunkPosition.f_45579_).detachedChunk() != chunk) {
                throw new IllegalArgumentException("Detached stage center is not an owned cache chunk");
            }
            // Uses Chebyshev distance from the center. A stage chunk at offset (1, -1) has
            // distance 1 and radius 7, so its square stays inside the cache's radius of 8.
            var distance = Math.max(Math.abs(chunkPosition.f_45578_ - center.m_7697_().f_45578_), Math.abs(chunkPosition.f_45579_ - center.m_7697_().f_45579_));
            var radius = 8 - distance;
            // The write radius passed to the region is -1 for target ChunkStatus.f_62317_ and 0
            // for every other status.
            var writeRadius = targetStatus == ChunkStatus.f_62317_ ? -1 : 0;
            return new StrictDetachedWorldGenRegion(
                context.level(),
                cache.square(chunkPosition.f_45578_, chunkPosition.f_45579_, radius),
                targetStatus,
                writeRadius,
                context.biomeSource(),
                context.randomState());
        }

        StructureManager structureManager(CaptureContext context, WorldGenRegion region) {
            var detached = context.rootStructureManager().m_220468_(region);
            // An exact class comparison rejects subclasses as well as any other StructureManager
            // type.
            if (detached.getClass() != StructureManager.class) throw new IllegalStateException("Detached structure manager is not the native region-rooted type");
            return detached;
        }
    }
}

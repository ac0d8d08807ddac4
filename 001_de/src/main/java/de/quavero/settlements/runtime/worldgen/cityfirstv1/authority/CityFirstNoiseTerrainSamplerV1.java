/*
 * Builds per-column terrain summaries (surface height, ocean floor height, hydrology class,
 * buildability and water depth) by running the level's noise chunk sampler directly against a
 * snapshot of generator settings and random state, without building a real chunk. Single queries
 * go through sample, which fills one full noise column and then scans it top-down with the
 * world-surface and ocean-floor heightmap predicates. Rectangle queries that meet the alignment
 * and size rules are split into 16-by-16 tiles; each tile is scanned top-down cell by cell, and
 * the scan of a cell stops once every column in it is resolved. Other rectangles fall back to the
 * interface's default sampleRectangle. Both paths end in the same private deriveColumn, and four
 * atomic counters record the work each path has done, read back through workCounters.
 */
package de.quavero.settlements.runtime.worldgen.cityfirstv1.authority;

import de.calsator.world.port201.J17Lists;
import de.quavero.settlements.runtime.worldgen.cityfirstv1.planner.CityFirstTerrainSamplerV1;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.Fluids;

public final class CityFirstNoiseTerrainSamplerV1 implements CityFirstTerrainSamplerV1 {
    /**
     * Side of a batch tile in blocks; batch column arrays are CHUNK_WIDTH * CHUNK_WIDTH long and
     * indexed as localX * CHUNK_WIDTH + localZ.
     */
    private static final int CHUNK_WIDTH = 16;
    /**
     * Upper limit on tiles per batched rectangle; a larger request, for example 17 by 16 tiles
     * (272), goes to the interface's default path instead.
     */
    private static final int MAX_RECTANGLE_BATCH_TILES = 256;
    /**
     * Stands in for states that lie outside the sampled range, such as the block above a surface
     * at the top of the build height.
     */
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /**
     * Beardifier that contributes zero everywhere, so sampled density reflects only the settings'
     * own noise and no nearby structure adjustments.
     */
    private static final DensityFunctions.BeardifierOrMarker NO_BEARDIFIER = new DensityFunctions.BeardifierOrMarker() {
        @Override public double m_207386_(DensityFunction.FunctionContext context) { return 0D; }
        @Override public void m_207362_(double[] values, DensityFunction.ContextProvider contexts) { Arrays.fill(values, 0D); }
        @Override public double m_207402_() { return 0D; }
        @Override public double m_207401_() { return 0D; }
    };

    private final SnapshotV1 snapshot;
    /**
     * Built from the snapshot's minimum Y and height, and passed to every sampling call so that
     * noise settings and build bounds come from the same range.
     */
    private final LevelHeightAccessor heightAccessor;
    /**
     * Rectangle-batch counters: the number of columns handed to sinks, and the number of
     * block-state reads actually made, which the early per-cell stop keeps below the full count.
     */
    private final AtomicLong heightEquivalentColumnQueries = new AtomicLong();
    private final AtomicLong heightEquivalentDensityStateEvaluations = new AtomicLong();
    /**
     * Single-column counters: one query per sample call, charged the full noise height in reads,
     * because that path fills the whole column.
     */
    private final AtomicLong fullColumnQueries = new AtomicLong();
    private final AtomicLong fullColumnDensityStateEvaluations = new AtomicLong();

    public CityFirstNoiseTerrainSamplerV1(SnapshotV1 snapshot) {
        this.snapshot = Objects.requireNonNull(snapshot, "terrain input snapshot");
        this.heightAccessor = LevelHeightAccessor.m_186487_(snapshot.minimumY(), snapshot.height());
    }

    public SnapshotV1 snapshot() { return snapshot; }

    /**
     * Fills the whole noise column at (blockX, blockZ) through sampleSingleColumn, then charges
     * the full-column counters; if sampling throws, neither counter changes.
     */
    @Override
    public ColumnV1 sample(int blockX, int blockZ) {
        ColumnV1 column = sampleSingleColumn(snapshot.generatorSettings(), heightAccessor, snapshot.randomState(), blockX, blockZ);
        fullColumnQueries.incrementAndGet();
        // Counts one density state evaluation per block of noise height.
        fullColumnDensityStateEvaluations.addAndGet(snapshot.generatorSettings().f_64439_()
                .m_224530_(heightAccessor).f_64508_());
        return column;
    }

    /**
     * Sends one column per block of the inclusive rectangle to the sink, in x-major then z order.
     * The batch path only runs when step is 1 and the rectangle is non-empty, cell-aligned at its
     * west/north corner, a multiple of 16 blocks on each side, and at most 256 tiles. Tiles need
     * not line up with chunk boundaries, only with noise cells.
     */
    @Override
    public void sampleRectangle(int westX, int northZ, int eastX, int southZ, int step, ColumnSinkV1 sink) {
        Objects.requireNonNull(sink, "terrain column sink");
        // Widths are computed in long so that, for example, westX = Integer.MIN_VALUE and eastX =
        // Integer.MAX_VALUE gives 2^32 instead of overflowing int.
        long width = (long) eastX - westX + 1L;
        long depth = (long) southZ - northZ + 1L;
        NoiseSettings noiseSettings = snapshot.generatorSettings().f_64439_().m_224530_(heightAccessor);
        int horizontalStep = noiseSettings.m_189213_();
        if (step != 1 || width <= 0L || depth <= 0L || horizontalStep <= 0
                || Math.floorMod(westX, horizontalStep) != 0 || Math.floorMod(northZ, horizontalStep) != 0
                || width % CHUNK_WIDTH != 0L || depth % CHUNK_WIDTH != 0L
                || !supportsExactChunkBatch(noiseSettings)
                || Math.multiplyExact(width / CHUNK_WIDTH, depth / CHUNK_WIDTH) > MAX_RECTANGLE_BATCH_TILES) {
            // Any rectangle that fails a check, including step values other than 1, is delegated
            // unchanged and counts toward no counter here.
            CityFirstTerrainSamplerV1.super.sampleRectangle(westX, northZ, eastX, southZ, step, sink);
            return;
        }

        int tilesX = Math.toIntExact(width / CHUNK_WIDTH);
        int tilesZ = Math.toIntExact(depth / CHUNK_WIDTH);
        // One column array per tile, indexed tileX * tilesZ + tileZ. Example: a 48 by 32 rectangle
        // has tilesX 3 and tilesZ 2, so the tile at (2, 1) sits at index 5.
        ColumnV1[][] tileColumns = new ColumnV1[Math.multiplyExact(tilesX, tilesZ)][];
        long densityStateEvaluations = 0L;
        for (int tileX = 0; tileX < tilesX; tileX++) {
            for (int tileZ = 0; tileZ < tilesZ; tileZ++) {
                BatchResultV1 generated = sampleBlockColumnSummaries(
                        snapshot.generatorSettings(), heightAccessor, snapshot.randomState(),
                        Math.addExact(westX, Math.multiplyExact(tileX, CHUNK_WIDTH)),
                        Math.addExact(northZ, Math.multiplyExact(tileZ, CHUNK_WIDTH)));
                tileColumns[tileX * tilesZ + tileZ] = generated.columns();
                densityStateEvaluations = Math.addExact(
                        densityStateEvaluations, generated.densityStateEvaluations());
            }
        }
        // Counters are updated only after every tile has been sampled, so a throw during tile
        // generation leaves them unchanged.
        heightEquivalentColumnQueries.addAndGet(Math.multiplyExact(width, depth));
        heightEquivalentDensityStateEvaluations.addAndGet(densityStateEvaluations);

        // Both loops run inclusively and break on the last coordinate before incrementing, so
        // eastX or southZ equal to Integer.MAX_VALUE never triggers the addExact overflow.
        for (int x = westX; ; x = Math.addExact(x, 1)) {
            // Offsets are taken from the rectangle corner, not from world chunk boundaries.
            // Example: westX 8 and x 27 give tile 1, local 3.
            int tileX = Math.floorDiv(x - westX, CHUNK_WIDTH);
            int localX = Math.floorMod(x - westX, CHUNK_WIDTH);
            for (int z = northZ; ; z = Math.addExact(z, 1)) {
                int tileZ = Math.floorDiv(z - northZ, CHUNK_WIDTH);
                int localZ = Math.floorMod(z - northZ, CHUNK_WIDTH);
                sink.accept(x, z, tileColumns[tileX * tilesZ + tileZ][localX * CHUNK_WIDTH + localZ]);
                if (z == southZ) break;
            }
            if (x == eastX) break;
        }
    }

    /**
     * Computes the surface and ocean floor with deriveHeights, then reads the blocks at surfaceY -
     * 2 through surfaceY + 1 and passes them to the shared rating logic. A surface at or below
     * minimumY, or at or above maximumYExclusive, yields an UNKNOWN, unbuildable column with zero
     * depth.
     */
    static ColumnV1 deriveColumn(NoiseColumn column, int minimumY, int maximumYExclusive) {
        Objects.requireNonNull(column, "column");
        DerivedHeightsV1 heights = deriveHeights(column, minimumY, maximumYExclusive);
        int surfaceY = heights.surfaceY();
        int oceanFloorY = heights.oceanFloorY();

        if (surfaceY <= minimumY || surfaceY >= maximumYExclusive) {
            return new ColumnV1(J17Lists.clamp(surfaceY, minimumY, maximumYExclusive - 1), minimumY, maximumYExclusive, HydrologyV1.UNKNOWN, false, false, 0);
        }
        // Safe to read because the guard above ensures surfaceY - 1 >= minimumY.
        BlockState supportState = column.m_183556_(surfaceY - 1);
        // When surfaceY - 2 is below the build range, AIR fills in, and the private deriveColumn
        // then rejects buildability through its own surfaceY - 2 check.
        BlockState supportBelowState = surfaceY - 2 >= minimumY ? column.m_183556_(surfaceY - 2) : AIR;
        BlockState surfaceState = column.m_183556_(surfaceY);
        BlockState aboveState = surfaceY + 1 >= maximumYExclusive ? AIR : column.m_183556_(surfaceY + 1);
        return deriveColumn(minimumY, maximumYExclusive, surfaceY, oceanFloorY, supportState, supportBelowState, surfaceState, aboveState);
    }

    /**
     * Runs Minecraft's chunk-noise sampler for one block column.  Only the
     * one horizontal cell containing the requested block is populated.
     */
    static ColumnV1 sampleSingleColumn(NoiseGeneratorSettings generatorSettings, LevelHeightAccessor heightAccessor,
                                       RandomState randomState, int blockX, int blockZ) {
        Objects.requireNonNull(generatorSettings, "generator settings");
        Objects.requireNonNull(heightAccessor, "heightAccessor");
        Objects.requireNonNull(randomState, "randomState");
        NoiseSettings settings = generatorSettings.f_64439_().m_224530_(heightAccessor);
        int cellWidth = settings.m_189213_();
        int cellHeight = settings.m_189212_();
        // Unlike the batch check, this path does not require the noise minimum Y to be a multiple
        // of cellHeight, because minimumCellY is taken with floorDiv.
        if (cellWidth <= 0 || cellHeight <= 0 || settings.f_64508_() <= 0
                || settings.f_64508_() % cellHeight != 0) {
            throw new IllegalStateException("noise settings cannot sample one exact column");
        }
        int cellCountY = Math.floorDiv(settings.f_64508_(), cellHeight);
        int minimumY = settings.f_158688_();
        int minimumCellY = Math.floorDiv(minimumY, cellHeight);
        // Snaps the block to its cell corner and keeps its offset as a fraction of the cell.
        // Example: blockX -3 with cellWidth 4 gives floorMod 1, origin -4 and xFraction 0.25.
        int originX = blockX - Math.floorMod(blockX, cellWidth);
        int originZ = blockZ - Math.floorMod(blockZ, cellWidth);
        double xFraction = (double) Math.floorMod(blockX, cellWidth) / cellWidth;
        double zFraction = (double) Math.floorMod(blockZ, cellWidth) / cellWidth;
        BlockState[] states = new BlockState[settings.f_64508_()];
        // A chunk of one cell per side, anchored at the cell corner, is enough because only the
        // cell holding the requested column is read.
        ReadableNoiseChunk noiseChunk = new ReadableNoiseChunk(1, randomState, originX, originZ, settings,
                NO_BEARDIFIER, generatorSettings, createFluidPicker(generatorSettings), Blender.m_190153_());
        noiseChunk.m_188791_();
        // m_209248_ runs in finally, so it also runs when a read in the loop throws.
        try {
            noiseChunk.m_188749_(0);
            // Walks cells and in-cell offsets from top to bottom, passing the block Y and its
            // fraction within the cell. Example: cellHeight 8, minimumCellY -8, cellY 0, offsetY 3
            // gives Y -61 and fraction 0.375.
            for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                noiseChunk.m_188810_(cellY, 0);
                for (int offsetY = cellHeight - 1; offsetY >= 0; offsetY--) {
                    noiseChunk.m_209191_((minimumCellY + cellY) * cellHeight + offsetY, (double) offsetY / cellHeight);
                    noiseChunk.m_209230_(blockX, xFraction);
                    noiseChunk.m_209241_(blockZ, zFraction);
                    BlockState state = noiseChunk.readState();
                    // A null read is replaced by generatorSettings.f_64440_(); the array is
                    // indexed from the noise minimum, and that minimum is passed to NoiseColumn as
                    // its base Y.
                    states[cellY * cellHeight + offsetY] = state == null ? generatorSettings.f_64440_() : state;
                }
            }
        } finally {
            noiseChunk.m_209248_();
        }
        // Heights are scanned over the accessor's build range, which is taken as m_141937_() up to
        // m_151558_() - 1 plus one, computed with addExact.
        return deriveColumn(new NoiseColumn(minimumY, states), heightAccessor.m_141937_(),
                Math.addExact(heightAccessor.m_151558_() - 1, 1));
    }

    /**
     * Samples the column summaries of one chunk given in chunk coordinates.
     */
    static ColumnV1[] sampleChunkColumns(NoiseGeneratorSettings generatorSettings, LevelHeightAccessor heightAccessor,
                                         RandomState randomState, int chunkMinX, int chunkMinZ) {
        // Drops the evaluation count, so calls through here do not touch the instance counters.
        return sampleChunkColumnSummaries(generatorSettings, heightAccessor, randomState, chunkMinX, chunkMinZ).columns();
    }

    private static BatchResultV1 sampleChunkColumnSummaries(NoiseGeneratorSettings generatorSettings,
                                                            LevelHeightAccessor heightAccessor,
                                                            RandomState randomState, int chunkMinX, int chunkMinZ) {
        // Chunk coordinates become block origins by multiplying by 16. Example: chunk (-2, 3)
        // gives origin (-32, 48).
        return sampleBlockColumnSummaries(generatorSettings, heightAccessor, randomState,
                Math.multiplyExact(chunkMinX, CHUNK_WIDTH), Math.multiplyExact(chunkMinZ, CHUNK_WIDTH));
    }

    /**
     * Fills one 16 by 16 tile whose origin must be cell-aligned, and returns its columns together
     * with the number of block-state reads made. Each column keeps its first world-surface match
     * from the top, its first ocean-floor match, the two states above the surface, and the state
     * below it.
     */
    private static BatchResultV1 sampleBlockColumnSummaries(NoiseGeneratorSettings generatorSettings,
                                                            LevelHeightAccessor heightAccessor,
                                                            RandomState randomState, int originX, int originZ) {
        Objects.requireNonNull(generatorSettings, "generator settings");
        Objects.requireNonNull(heightAccessor, "heightAccessor");
        Objects.requireNonNull(randomState, "randomState");
        NoiseSettings settings = generatorSettings.f_64439_().m_224530_(heightAccessor);
        if (!supportsExactChunkBatch(settings)) {
            throw new IllegalStateException("noise settings cannot fill one exact chunk batch");
        }
        int cellWidth = settings.m_189213_();
        int cellHeight = settings.m_189212_();
        if (Math.floorMod(originX, cellWidth) != 0 || Math.floorMod(originZ, cellWidth) != 0) {
            throw new IllegalArgumentException("noise summary tile origin is not cell-aligned");
        }
        // Exact because supportsExactChunkBatch requires cellWidth to divide 16. Example:
        // cellWidth 4 gives 4 cells per side.
        int cellsPerChunk = CHUNK_WIDTH / cellWidth;
        int cellCountY = Math.floorDiv(settings.f_64508_(), cellHeight);
        int minimumBuildY = heightAccessor.m_141937_();
        int maximumBuildYExclusive = Math.addExact(heightAccessor.m_151558_() - 1, 1);
        // Exact because supportsExactChunkBatch requires the noise minimum to be a multiple of
        // cellHeight.
        int minimumCellY = Math.floorDiv(settings.f_158688_(), cellHeight);
        ReadableNoiseChunk noiseChunk = new ReadableNoiseChunk(cellsPerChunk, randomState, originX, originZ,
                settings, NO_BEARDIFIER, generatorSettings, createFluidPicker(generatorSettings), Blender.m_190153_());

        // Per-column scan state, all indexed x * CHUNK_WIDTH + z to match the layout that
        // sampleRectangle reads.
        boolean[] hasSurface = new boolean[CHUNK_WIDTH * CHUNK_WIDTH];
        boolean[] hasOcean = new boolean[hasSurface.length];
        int[] surfaceY = new int[hasSurface.length];
        int[] oceanFloorY = new int[hasSurface.length];
        BlockState[] surfaceState = new BlockState[hasSurface.length];
        BlockState[] supportState = new BlockState[hasSurface.length];
        BlockState[] surfaceAboveState = new BlockState[hasSurface.length];
        BlockState[] twoAboveState = new BlockState[hasSurface.length];
        // Rolling window of the last two states seen above the current Y, shifted once per read;
        // it is still null while a column's first reads are being made.
        BlockState[] aboveBlock = new BlockState[hasSurface.length];
        BlockState[] twoAboveBlock = new BlockState[hasSurface.length];
        boolean[] resolved = new boolean[hasSurface.length];
        // A column with no surface match keeps minimumBuildY, so it takes the UNKNOWN branch
        // below.
        Arrays.fill(surfaceY, minimumBuildY);
        Arrays.fill(oceanFloorY, minimumBuildY);
        Predicate<BlockState> isSurface = Heightmap.Types.WORLD_SURFACE_WG.m_64299_();
        Predicate<BlockState> isOceanFloor = Heightmap.Types.OCEAN_FLOOR_WG.m_64299_();
        long stateEvaluations = 0L;
        noiseChunk.m_188791_();
        try {
            for (int cellX = 0; cellX < cellsPerChunk; cellX++) {
                noiseChunk.m_188749_(cellX);
                for (int cellZ = 0; cellZ < cellsPerChunk; cellZ++) {
                    // Scan the cell top-down until every block column in it has its surface,
                    // ocean floor and support block.
                    int unresolvedColumns = Math.multiplyExact(cellWidth, cellWidth);
                    cellColumnLoop:
                    for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                        noiseChunk.m_188810_(cellY, cellZ);
                        for (int offsetY = cellHeight - 1; offsetY >= 0; offsetY--) {
                            int sampleY = (minimumCellY + cellY) * cellHeight + offsetY;
                            noiseChunk.m_209191_(sampleY, (double) offsetY / cellHeight);
                            for (int localX = 0; localX < cellWidth; localX++) {
                                int x = cellX * cellWidth + localX;
                                noiseChunk.m_209230_(originX + x, (double) localX / cellWidth);
                                for (int localZ = 0; localZ < cellWidth; localZ++) {
                                    int z = cellZ * cellWidth + localZ;
                                    noiseChunk.m_209241_(originZ + z, (double) localZ / cellWidth);
                                    BlockState state = noiseChunk.readState();
                                    // Counts every read, including those made after a column is
                                    // already resolved, until the cell-wide stop.
                                    stateEvaluations = Math.addExact(stateEvaluations, 1L);
                                    if (state == null) state = generatorSettings.f_64440_();
                                    int column = x * CHUNK_WIDTH + z;
                                    if (!hasSurface[column] && isSurface.test(state)) {
                                        hasSurface[column] = true;
                                        // The surface height is one above the matching block.
                                        // Example: a match at Y 63 gives surfaceY 64, and support
                                        // is then taken at Y 62.
                                        surfaceY[column] = Math.addExact(sampleY, 1);
                                        surfaceState[column] = state;
                                        // Because the scan goes top-down, the window holds the
                                        // states at surfaceY and surfaceY + 1; a surface found on
                                        // the very first read has none, so AIR fills in.
                                        surfaceAboveState[column] = aboveBlock[column] == null ? AIR : aboveBlock[column];
                                        twoAboveState[column] = twoAboveBlock[column] == null ? AIR : twoAboveBlock[column];
                                    }
                                    if (!hasOcean[column] && isOceanFloor.test(state)) {
                                        hasOcean[column] = true;
                                        oceanFloorY[column] = Math.addExact(sampleY, 1);
                                    }
                                    // Runs on the read after the surface is found, since sampleY
                                    // then equals surfaceY - 2.
                                    if (hasSurface[column] && sampleY == surfaceY[column] - 2) supportState[column] = state;
                                    twoAboveBlock[column] = aboveBlock[column];
                                    aboveBlock[column] = state;
                                    // A surface with surfaceY - 2 below the build range needs no
                                    // support read to count as resolved.
                                    boolean hasSupport = hasSurface[column]
                                            && (surfaceY[column] - 2 < minimumBuildY || supportState[column] != null);
                                    if (!resolved[column] && hasSurface[column] && hasOcean[column] && hasSupport) {
                                        resolved[column] = true;
                                        unresolvedColumns--;
                                    }
                                }
                            }
                            // Checked once per block layer, so one stop ends the scan for the
                            // whole cell. A column with no ocean-floor match keeps the scan
                            // running to the bottom of the noise range.
                            if (unresolvedColumns == 0) break cellColumnLoop;
                        }
                    }
                }
                // Called once for each cellX, after all of its Z cells are done, which keeps it
                // paired with the m_188749_ call at the top of the same loop pass.
                noiseChunk.m_188804_();
            }
        } finally {
            noiseChunk.m_209248_();
        }

        ColumnV1[] generated = new ColumnV1[hasSurface.length];
        for (int index = 0; index < generated.length; index++) {
            // A missing surface, or one outside the open build range, yields an UNKNOWN,
            // unbuildable column whose height comes from J17Lists.clamp between minimumBuildY and
            // maximumBuildYExclusive - 1.
            if (!hasSurface[index] || surfaceY[index] <= minimumBuildY || surfaceY[index] >= maximumBuildYExclusive) {
                generated[index] = new ColumnV1(J17Lists.clamp(surfaceY[index], minimumBuildY,
                        maximumBuildYExclusive - 1), minimumBuildY, maximumBuildYExclusive, HydrologyV1.UNKNOWN, false, false, 0);
            } else {
                // Argument roles follow the private deriveColumn: the topmost surface block acts
                // as support, the block below it as supportBelow, and the window states as above
                // and two-above.
                generated[index] = deriveColumn(minimumBuildY, maximumBuildYExclusive,
                        surfaceY[index], oceanFloorY[index], surfaceState[index],
                        supportState[index] == null ? AIR : supportState[index],
                        surfaceAboveState[index], twoAboveState[index]);
            }
        }
        return new BatchResultV1(generated, stateEvaluations);
    }

    /**
     * Returns the counters read one by one, so the four values are not captured as one atomic
     * snapshot while sampling is still running.
     */
    public WorkCountersV1 workCounters() {
        return new WorkCountersV1(heightEquivalentColumnQueries.get(),
                heightEquivalentDensityStateEvaluations.get(), fullColumnQueries.get(),
                fullColumnDensityStateEvaluations.get());
    }

    /**
     * True when 16-block tiles split into whole cells and the noise range splits into whole,
     * aligned cell layers. Example: cellWidth 4, cellHeight 8 and noise range -64 with height 384
     * pass; cellWidth 3 fails.
     */
    static boolean supportsExactChunkBatch(NoiseSettings settings) {
        Objects.requireNonNull(settings, "noise settings");
        int cellWidth = settings.m_189213_();
        int cellHeight = settings.m_189212_();
        return cellWidth > 0 && CHUNK_WIDTH % cellWidth == 0 && cellHeight > 0
                && settings.f_64508_() > 0 && settings.f_64508_() % cellHeight == 0
                && Math.floorMod(settings.f_158688_(), cellHeight) == 0;
    }

    /**
     * Rates one column. It is buildable only if the support and the block below it satisfy
     * drySolid, the latter lying inside the build range, and the block at surfaceY is clear, as is
     * surfaceY + 1 when that lies inside the range. Depth is surfaceY - oceanFloorY, floored at 0.
     */
    private static ColumnV1 deriveColumn(int minimumY, int maximumYExclusive, int surfaceY, int oceanFloorY,
                                         BlockState supportState, BlockState supportBelowState,
                                         BlockState aboveState, BlockState twoAboveState) {
        HydrologyV1 hydrology = classify(supportState, surfaceY, oceanFloorY);
        boolean buildable = drySolid(supportState)
                && surfaceY - 2 >= minimumY
                && drySolid(supportBelowState)
                && clear(aboveState)
                && (surfaceY + 1 >= maximumYExclusive || clear(twoAboveState));
        return new ColumnV1(surfaceY, minimumY, maximumYExclusive, hydrology, buildable,
                false, Math.max(0, surfaceY - oceanFloorY));
    }

    /**
     * Above the returned Y threshold every position gets the settings' own fluid level and state;
     * below the smaller of -54 and that level it gets the lava status.
     */
    private static Aquifer.FluidPicker createFluidPicker(NoiseGeneratorSettings generatorSettings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.f_49991_.m_49966_());
        Aquifer.FluidStatus defaultFluid = new Aquifer.FluidStatus(generatorSettings.f_64444_(),
                generatorSettings.f_64441_());
        Aquifer.FluidStatus clear = new Aquifer.FluidStatus(DimensionType.f_156653_ * 2, AIR);
        return (x, y, z) -> y < Math.min(-54, generatorSettings.f_64444_()) ? lava : defaultFluid;
    }

    /**
     * Scans down from maximumYExclusive - 1 and stops once both predicates have matched; any
     * height that never matches stays at minimumY. Example: a top solid block at 70 under water
     * reaching 80 gives surface 81 and ocean floor 71.
     */
    static DerivedHeightsV1 deriveHeights(NoiseColumn column, int minimumY, int maximumYExclusive) {
        Objects.requireNonNull(column, "column");
        if (minimumY >= maximumYExclusive) throw new IllegalArgumentException("invalid build height");
        Predicate<BlockState> isSurface = Heightmap.Types.WORLD_SURFACE_WG.m_64299_();
        Predicate<BlockState> isOceanFloor = Heightmap.Types.OCEAN_FLOOR_WG.m_64299_();
        int surfaceY = minimumY;
        int oceanFloorY = minimumY;
        boolean haveSurface = false;
        boolean haveOcean = false;
        for (int y = maximumYExclusive - 1; y >= minimumY; y--) {
            BlockState state = column.m_183556_(y);
            if (!haveSurface && isSurface.test(state)) {
                surfaceY = Math.addExact(y, 1);
                haveSurface = true;
            }
            if (!haveOcean && isOceanFloor.test(state)) {
                oceanFloorY = Math.addExact(y, 1);
                haveOcean = true;
            }
            if (haveSurface && haveOcean) break;
        }
        return new DerivedHeightsV1(surfaceY, oceanFloorY);
    }

    record DerivedHeightsV1(int surfaceY, int oceanFloorY) {}

    /**
     * Support fluid matching Fluids.f_76195_ gives LAVA; anything other than Fluids.f_76193_ gives
     * DRY. Water depth is at least 1, so a depth of 0 counts as shallow. Example: surface 64 and
     * floor 60 give depth 4, which is RIVER.
     */
    private static HydrologyV1 classify(BlockState support, int surfaceY, int oceanFloorY) {
        if (support.m_60819_().m_192917_(Fluids.f_76195_)) return HydrologyV1.LAVA;
        if (!support.m_60819_().m_192917_(Fluids.f_76193_)) return HydrologyV1.DRY;
        int depth = Math.max(1, surfaceY - oceanFloorY);
        if (depth <= 2) return HydrologyV1.SHALLOW_WATER;
        if (depth <= 5) return HydrologyV1.RIVER;
        return HydrologyV1.OCEAN;
    }

    /**
     * drySolid needs m_280555_ and an empty fluid state, while clear needs m_60795_ and an empty
     * fluid state, so waterlogged blocks fail both.
     */
    private static boolean drySolid(BlockState state) { return state.m_280555_() && state.m_60819_().m_76178_(); }
    private static boolean clear(BlockState state) { return state.m_60795_() && state.m_60819_().m_76178_(); }

    /**
     * Fixed inputs for one sampler. Construction rejects an empty build range and any range whose
     * derived noise settings have no noise height.
     */
    public record SnapshotV1(NoiseGeneratorSettings generatorSettings, RandomState randomState,
                             int minimumY, int maximumYExclusive) {
        public SnapshotV1 {
            Objects.requireNonNull(generatorSettings, "generatorSettings");
            Objects.requireNonNull(randomState, "randomState");
            if (minimumY >= maximumYExclusive) throw new IllegalArgumentException("invalid terrain snapshot build height");
            int height = Math.subtractExact(maximumYExclusive, minimumY);
            NoiseSettings settings = generatorSettings.f_64439_().m_224530_(
                    LevelHeightAccessor.m_186487_(minimumY, height));
            if (settings.f_64508_() <= 0) throw new IllegalArgumentException("terrain snapshot has no noise height");
        }
        /**
         * Recomputed on every call and always positive after the constructor checks; it is used to
         * build the sampler's height accessor.
         */
        int height() { return Math.subtractExact(maximumYExclusive, minimumY); }
    }

    /**
     * Work totals as returned by workCounters; any negative value is rejected.
     */
    public record WorkCountersV1(long heightEquivalentColumnQueries,
                                 long heightEquivalentDensityStateEvaluations,
                                 long fullColumnQueries,
                                 long fullColumnDensityStateEvaluations) {
        public WorkCountersV1 {
            if (heightEquivalentColumnQueries < 0 || heightEquivalentDensityStateEvaluations < 0
                    || fullColumnQueries < 0 || fullColumnDensityStateEvaluations < 0) {
                throw new IllegalArgumentException("negative terrain work counter");
            }
        }
    }

    /**
     * Columns of one tile, in x * 16 + z order, paired with the block-state reads made to produce
     * them.
     */
    private record BatchResultV1(ColumnV1[] columns, long densityStateEvaluations) {
        private BatchResultV1 {
            Objects.requireNonNull(columns, "batch terrain columns");
            if (densityStateEvaluations < 0) throw new IllegalArgumentException("negative batch density work");
        }
    }

    /** Exposes the noise chunk's interpolated block-state read. */
    private static final class ReadableNoiseChunk extends NoiseChunk {
        /**
         * The origin parameters receive block coordinates at cell corners, both from the
         * single-column path and from tile origins.
         */
        private ReadableNoiseChunk(int cellsPerSide, RandomState randomState, int startCellX, int startCellZ,
                                   NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
                                   NoiseGeneratorSettings generatorSettings,
                                   Aquifer.FluidPicker fluidPicker, Blender blender) {
            super(cellsPerSide, randomState, startCellX, startCellZ, noiseSettings,
                    beardifier, generatorSettings, fluidPicker, blender);
        }

        /**
         * Returns the state at the position set by the latest m_209191_, m_209230_ and m_209241_
         * calls; callers treat null as the default block.
         */
        private BlockState readState() { return m_209247_(); }
    }
}

// Stand-in for net.minecraft.world.level.levelgen.NoiseChunk (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Evaluates a seed's terrain over the cells of one chunk area. The caller walks the cells
 * (initializeForFirstCellX, advanceCellX, selectCellYZ) and the blocks in them (updateForY, X, Z)
 * and reads the state there. Densities are computed exactly at each block; the real trilinear
 * interpolation between cell corners is left out.
 */
public class NoiseChunk implements DensityFunction.FunctionContext, DensityFunction.ContextProvider {
    private final int cellCountXZ;
    private final int firstBlockX;
    private final int firstBlockZ;
    private final NoiseSettings noiseSettings;
    private final NoiseGeneratorSettings generatorSettings;
    private final RandomState randomState;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final Blender blender;
    private final Aquifer aquifer;
    private final DensityFunction finalDensity;
    private final DensityFunction initialDensity;
    private boolean interpolating;
    private int cellStartBlockX;
    private int cellStartBlockY;
    private int cellStartBlockZ;
    private int blockX;
    private int blockY;
    private int blockZ;

    public NoiseChunk(int cellCountXZ, RandomState randomState, int firstBlockX, int firstBlockZ,
            NoiseSettings noiseSettings, DensityFunctions.BeardifierOrMarker beardifier,
            NoiseGeneratorSettings generatorSettings, Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.cellCountXZ = cellCountXZ;
        this.firstBlockX = firstBlockX;
        this.firstBlockZ = firstBlockZ;
        this.noiseSettings = noiseSettings;
        this.generatorSettings = generatorSettings;
        this.randomState = randomState;
        this.beardifier = beardifier == null ? DensityFunctions.BeardifierMarker.INSTANCE : beardifier;
        this.blender = blender == null ? Blender.m_190153_() : blender;
        NoiseRouter router = randomState.m_224578_();
        this.finalDensity = router.f_209389_().m_207456_(this::m_209213_);
        this.initialDensity = router.f_209388_().m_207456_(this::m_209213_);
        this.aquifer = generatorSettings != null && generatorSettings.f_64446_()
                ? Aquifer.m_223880_(this, new ChunkPos(Math.floorDiv(firstBlockX, 16), Math.floorDiv(firstBlockZ, 16)),
                        router, randomState.m_224581_(), noiseSettings.f_158688_(), noiseSettings.f_64508_(), fluidPicker)
                : Aquifer.m_188374_(fluidPicker);
        this.blockX = firstBlockX;
        this.blockY = noiseSettings.f_158688_();
        this.blockZ = firstBlockZ;
    }

    /**
     * wrap: what a node of the router becomes inside this chunk. Markers compute their wrapped
     * function directly, the beardifier marker becomes this chunk's beardifier, others stay.
     */
    protected DensityFunction m_209213_(DensityFunction function) {
        if (function instanceof DensityFunctions.BeardifierOrMarker) {
            return beardifier;
        }
        if (function instanceof DensityFunctions.MarkerOrMarked marker) {
            return marker.m_207056_();
        }
        return function;
    }

    // ---- the walk over cells and blocks ----

    /** initializeForFirstCellX. */
    public void m_188791_() {
        interpolating = true;
        cellStartBlockX = firstBlockX;
    }

    /** advanceCellX. */
    public void m_188749_(int cellX) {
        cellStartBlockX = firstBlockX + cellX * noiseSettings.m_189213_();
    }

    /** selectCellYZ. */
    public void m_188810_(int cellY, int cellZ) {
        cellStartBlockY = (cellY + Math.floorDiv(noiseSettings.f_158688_(), noiseSettings.m_189212_()))
                * noiseSettings.m_189212_();
        cellStartBlockZ = firstBlockZ + cellZ * noiseSettings.m_189213_();
    }

    /** updateForY. */
    public void m_209191_(int y, double fraction) {
        blockY = y;
    }

    /** updateForX. */
    public void m_209230_(int x, double fraction) {
        blockX = x;
    }

    /** updateForZ. */
    public void m_209241_(int z, double fraction) {
        blockZ = z;
    }

    /** swapSlices: nothing is cached between slices here. */
    public void m_188804_() {
    }

    /** stopInterpolation. */
    public void m_209248_() {
        interpolating = false;
    }

    public boolean interpolating() {
        return interpolating;
    }

    /**
     * getInterpolatedState: the state at the current block, or null where the terrain is solid
     * (the caller then uses the default block).
     */
    protected BlockState m_209247_() {
        double density = finalDensity.m_207386_(this);
        // The game's chunk runs the aquifer and then, when the settings enable ore veins, the ore
        // veinifier. This stub consults only the aquifer, so the ore_veins_enabled flag has no
        // effect here.
        return aquifer.m_207104_(this, density);
    }

    /**
     * preliminarySurfaceLevel: the lowest y of the first cell, from the top down, where the
     * initial density turns positive.
     */
    public int m_198256_(int x, int z) {
        int cellHeight = noiseSettings.m_189212_();
        int top = noiseSettings.f_158688_() + noiseSettings.f_64508_() - cellHeight;
        for (int y = top; y >= noiseSettings.f_158688_(); y -= cellHeight) {
            if (initialDensity.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > 0.0) {
                return y;
            }
        }
        return Integer.MAX_VALUE;
    }

    /** cachedClimateSampler. */
    protected Climate.Sampler m_224359_(NoiseRouter router, List<Climate.ParameterPoint> spawnTarget) {
        return new Climate.Sampler(router.f_209382_().m_207456_(this::m_209213_),
                router.f_209383_().m_207456_(this::m_209213_), router.f_209384_().m_207456_(this::m_209213_),
                router.f_209385_().m_207456_(this::m_209213_), router.f_209386_().m_207456_(this::m_209213_),
                router.f_209387_().m_207456_(this::m_209213_), spawnTarget);
    }

    public int cellCountXZ() {
        return cellCountXZ;
    }

    public NoiseSettings noiseSettings() {
        return noiseSettings;
    }

    public NoiseGeneratorSettings generatorSettings() {
        return generatorSettings;
    }

    public RandomState randomState() {
        return randomState;
    }

    // ---- FunctionContext and ContextProvider ----

    @Override
    public int m_207115_() {
        return blockX;
    }

    @Override
    public int m_207114_() {
        return blockY;
    }

    @Override
    public int m_207113_() {
        return blockZ;
    }

    @Override
    public Blender m_183596_() {
        return blender;
    }

    /** forIndex: the blocks of the current cell, y fastest, then x, then z. */
    @Override
    public DensityFunction.FunctionContext m_207263_(int index) {
        int cellHeight = noiseSettings.m_189212_();
        int cellWidth = noiseSettings.m_189213_();
        int y = index % cellHeight;
        int x = (index / cellHeight) % cellWidth;
        int z = index / (cellHeight * cellWidth);
        return new DensityFunction.SinglePointContext(cellStartBlockX + x, cellStartBlockY + y, cellStartBlockZ + z);
    }

    @Override
    public void m_207207_(double[] values, DensityFunction function) {
        for (int i = 0; i < values.length; ++i) {
            values[i] = function.m_207386_(m_207263_(i));
        }
    }
}

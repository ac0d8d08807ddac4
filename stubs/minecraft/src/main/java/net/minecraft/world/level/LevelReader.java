// Stand-in for net.minecraft.world.level.LevelReader (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Reads a level: chunks, heights, biomes, and everything a block getter reads. */
public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
    /** getChunk(x, z, status, require): null if not there and not required. */
    ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require);
    /** hasChunk. */
    boolean m_7232_(int x, int z);
    /** getHeight(type, x, z): the first free y above the column. */
    int m_6924_(Heightmap.Types type, int x, int z);
    boolean m_5776_();
    int m_5736_();
    DimensionType m_6042_();
    RegistryAccess m_9598_();

    default ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) { return m_6522_(x, z, status, require); }
    default boolean hasChunk(int x, int z) { return m_7232_(x, z); }
    default int getHeight(Heightmap.Types type, int x, int z) { return m_6924_(type, x, z); }
    default boolean isClientSide() { return m_5776_(); }
    default int getSeaLevel() { return m_5736_(); }
    default DimensionType dimensionType() { return m_6042_(); }
    default RegistryAccess registryAccess() { return m_9598_(); }

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.f_62326_, true); }
    default ChunkAccess m_6325_(int x, int z) { return getChunk(x, z); }
    default ChunkAccess getChunk(int x, int z, ChunkStatus status) { return getChunk(x, z, status, true); }
    default ChunkAccess m_46819_(int x, int z, ChunkStatus status) { return getChunk(x, z, status); }
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())); }
    default ChunkAccess m_46865_(BlockPos pos) { return getChunk(pos); }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }
    default BlockPos m_5452_(Heightmap.Types type, BlockPos pos) { return getHeightmapPos(type, pos); }

    default Holder<Biome> getBiome(BlockPos pos) {
        ChunkAccess chunk = getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()), ChunkStatus.f_62317_, true);
        // This reads the stored biome cell at quarter-block coordinates directly. The game's
        // getBiome goes through the level's biome manager, which first shifts the position by a
        // seeded offset, so biome borders here follow the 4 by 4 by 4 grid exactly.
        return chunk.m_203495_(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }
    default Holder<Biome> m_204166_(BlockPos pos) { return getBiome(pos); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean m_46859_(BlockPos pos) { return isEmptyBlock(pos); }
    default boolean isWaterAt(BlockPos pos) {
        // Only the two vanilla water fluids count here; the game tests the fluid state against the
        // water fluid tag, which can hold more fluids.
        var fluid = getFluidState(pos);
        return fluid.is(net.minecraft.world.level.material.Fluids.WATER) || fluid.is(net.minecraft.world.level.material.Fluids.FLOWING_WATER);
    }
    default boolean m_46801_(BlockPos pos) { return isWaterAt(pos); }
    default boolean containsAnyLiquid(AABB box) { return getBlockStates(box).anyMatch(s -> !s.getFluidState().isEmpty()); }
    default boolean m_46855_(AABB box) { return containsAnyLiquid(box); }

    default boolean hasChunkAt(int x, int z) { return hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)); }
    default boolean m_151577_(int x, int z) { return hasChunkAt(x, z); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }
    default boolean m_46805_(BlockPos pos) { return hasChunkAt(pos); }
    default boolean hasChunksAt(BlockPos a, BlockPos b) { return hasChunksAt(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()); }
    default boolean m_46832_(BlockPos a, BlockPos b) { return hasChunksAt(a, b); }
    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (y1 < m_141937_() || y0 >= getMaxBuildHeight()) return false;
        for (int cx = SectionPos.blockToSectionCoord(x0); cx <= SectionPos.blockToSectionCoord(x1); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(z0); cz <= SectionPos.blockToSectionCoord(z1); cz++) {
                if (!hasChunk(cx, cz)) return false;
            }
        }
        return true;
    }
    default boolean m_46812_(int x0, int y0, int z0, int x1, int y1, int z1) { return hasChunksAt(x0, y0, z0, x1, y1, z1); }

    /** The feature flags enabled in this world. */
    default net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS; }
    /**
     * The set is always the default flags here, whatever the world enables; in the game
     * LevelReader declares this without a body and each level reports its own set.
     */
    default net.minecraft.world.flag.FeatureFlagSet m_246046_() { return enabledFeatures(); }

    /** getSkyDarken: how much darker than noon the sky is (0 unless the level tracks its time) */
    default int m_7445_() { return 0; }
    default int getMaxLocalRawBrightness(BlockPos pos) { return getRawBrightness(pos, m_7445_()); }
    default int m_46803_(BlockPos pos) { return getMaxLocalRawBrightness(pos); }
}

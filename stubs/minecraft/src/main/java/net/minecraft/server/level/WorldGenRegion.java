// Stand-in for net.minecraft.server.level.WorldGenRegion (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.level.material.FluidState;

/**
 * The square of chunks a generation step works on: the chunk in the middle and its neighbours.
 * Reads and writes go to those chunks; writes are allowed within the write radius of the middle
 * chunk (any distance when the radius is negative).
 */
public class WorldGenRegion implements WorldGenLevel {
    private final List<ChunkAccess> cache;
    private final ChunkAccess center;
    private final int size;
    private final ServerLevel level;
    private final long seed;
    private final ChunkStatus generatingStatus;
    private final int writeRadiusCutoff;
    private final ChunkPos firstPos;
    private final ChunkPos lastPos;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, List<ChunkAccess> chunks, ChunkStatus generatingStatus, int writeRadius) {
        this.size = (int) Math.floor(Math.sqrt(chunks.size()));
        if (size * size != chunks.size()) {
            throw new IllegalStateException("Cache size is not a square.");
        }
        this.cache = List.copyOf(chunks);
        this.center = chunks.get(chunks.size() / 2);
        this.level = level;
        this.seed = level.m_7328_();
        this.generatingStatus = generatingStatus;
        this.writeRadiusCutoff = writeRadius;
        this.firstPos = chunks.get(0).m_7697_();
        this.lastPos = chunks.get(chunks.size() - 1).m_7697_();
        // The random is seeded from the world seed xor the middle chunk's key, unlike Minecraft,
        // which draws it from the random state at the middle chunk.
        this.random = RandomSource.m_216335_(seed ^ center.m_7697_().m_45588_());
    }

    /** getCenter */
    public ChunkPos m_143488_() {
        return center.m_7697_();
    }

    /** getLevel */
    public ServerLevel m_6018_() {
        return level;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return level.m_7654_();
    }

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    public long getSeed() {
        return seed;
    }

    /** registryAccess */
    public RegistryAccess m_9598_() {
        return level.m_9598_();
    }

    /** getRandom */
    public RandomSource m_213780_() {
        return random;
    }

    /** getBiomeManager: the level's */
    public BiomeManager m_7062_() {
        // The level's biome manager is returned here; Minecraft's WorldGenRegion builds its own
        // over the region's chunks.
        return level.m_7062_();
    }

    /** getUncachedNoiseBiome */
    public Holder<Biome> m_203675_(int x, int y, int z) {
        return level.m_7726_().m_8481_().m_62218_().m_203407_(x, y, z, level.m_7726_().m_214994_().m_224579_());
    }

    /** getMinBuildHeight */
    public int m_141937_() {
        return level.m_141937_();
    }

    /** getHeight */
    public int m_141928_() {
        return level.m_141928_();
    }

    public int getMinY() {
        return m_141937_();
    }

    /** getSeaLevel */
    public int m_5736_() {
        return level.m_5736_();
    }

    /** getCurrentDifficultyAt: the level's */
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        return level.m_6436_(pos);
    }

    /** isClientSide */
    public boolean m_5776_() {
        return false;
    }

    // ---- chunks ----

    /** getChunk(x, z) */
    public ChunkAccess m_6325_(int x, int z) {
        return m_6522_(x, z, ChunkStatus.f_62314_, true);
    }

    /** getChunk(x, z, status, nonnull): a chunk of the region that has reached the status */
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean nonnull) {
        ChunkAccess chunk = null;
        if (m_7232_(x, z)) {
            chunk = cache.get((x - firstPos.f_45578_) + (z - firstPos.f_45579_) * size);
            if (!chunk.m_6415_().m_62427_(status)) {
                chunk = null;
            }
        }
        if (chunk == null && nonnull) {
            throw new IllegalStateException("Requested chunk unavailable during world generation: " + x + ", " + z
                    + " (" + status.m_62467_() + ") in region around " + m_143488_());
        }
        return chunk;
    }

    /** hasChunk */
    public boolean m_7232_(int x, int z) {
        return x >= firstPos.f_45578_ && x <= lastPos.f_45578_ && z >= firstPos.f_45579_ && z <= lastPos.f_45579_;
    }

    /** getChunkSource: the level's */
    public ChunkSource m_7726_() {
        return level.m_7726_();
    }

    /** getLightEngine: the level's */
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    /** getLevelData */
    public LevelData m_6106_() {
        return level.m_6106_();
    }

    /** getBlockTicks: the level's */
    public LevelTickAccess<Block> m_183326_() {
        // Block and fluid ticks go to the level's queues here; Minecraft sends each to the region
        // chunk that holds the position.
        return level.m_183326_();
    }

    /** getFluidTicks: the level's */
    public LevelTickAccess<Fluid> m_183324_() {
        return level.m_183324_();
    }

    /** dimensionType */
    public DimensionType m_6042_() {
        return level.m_6042_();
    }

    /** isOldChunkAround: no chunks from older versions exist here */
    public boolean m_215159_(ChunkPos pos, int radius) {
        // Always false in this stub; Minecraft asks the chunk map whether a chunk within the
        // radius is from an older version.
        return false;
    }

    // ---- blocks ----

    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_8055_(pos);
    }

    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    /** getFluidState */
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) {
        return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).m_7702_(pos);
    }

    /** getHeight(type, x, z) */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return m_6325_(x >> 4, z >> 4).m_5885_(type, x & 15, z & 15) + 1;
    }

    /** ensureCanWrite: inside the write radius of the middle chunk and within the build height */
    public boolean m_180807_(BlockPos pos) {
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        ChunkPos middle = m_143488_();
        int distance = Math.max(Math.abs(middle.f_45578_ - chunkX), Math.abs(middle.f_45579_ - chunkZ));
        if (writeRadiusCutoff >= 0 && distance > writeRadiusCutoff) {
            return false;
        }
        return !m_151570_(pos.m_123342_()) && m_7232_(chunkX, chunkZ);
    }

    /** setBlock(pos, state, flags, recursionLeft) */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!m_180807_(pos)) {
            return false;
        }
        ChunkAccess chunk = m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // Flags and recursionLeft are ignored, and a block entity is always built at once;
        // Minecraft stores a placeholder tag instead on chunks that are not yet full.
        BlockState old = chunk.m_6978_(pos, state, false);
        if (state.m_155947_()) {
            BlockEntity blockEntity = ((net.minecraft.world.level.block.EntityBlock) state.m_60734_())
                    .m_142194_(pos, state);
            if (blockEntity != null) {
                chunk.m_142169_(blockEntity);
            }
        } else if (old != null && old.m_155947_()) {
            chunk.m_8114_(pos);
        }
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    /** removeBlock */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    /** destroyBlock: removes it; no drops during generation */
    public boolean m_7740_(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = m_8055_(pos);
        // dropBlock and the entity are ignored, and removeBlock leaves the fluid's own block;
        // Minecraft can drop items and always sets air.
        return !state.m_60795_() && m_7471_(pos, false);
    }

    /** getEntities: no entities are found while generating */
    public List<Entity> m_6249_(Entity except, net.minecraft.world.phys.AABB box,
            java.util.function.Predicate<? super Entity> filter) {
        return List.of();
    }

    /** players: none while generating */
    public List<? extends net.minecraft.world.entity.player.Player> m_6907_() {
        return List.of();
    }

    /** addFreshEntity: entities made during generation go straight into the level */
    public boolean addFreshEntity(Entity entity) {
        // The entity goes into the level here; Minecraft's WorldGenRegion adds it to the region
        // chunk at the entity's position.
        return level.addFreshEntity(entity);
    }

    public boolean m_7967_(Entity entity) {
        return addFreshEntity(entity);
    }
}

// Stand-in for net.minecraft.world.level.chunk.ProtoChunk (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;

/** A chunk while it is generated: its status, carving masks, entity tags and post-processing marks. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.f_62314_;
    private final List<CompoundTag> entities = new ArrayList<>();
    private final Map<GenerationStep.Carving, CarvingMask> carvingMasks = new EnumMap<>(GenerationStep.Carving.class);
    private final List<List<Short>> postProcessing;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            Registry<Biome> biomeRegistry, Object blendingData) {
        this(pos, upgradeData, null, heightAccessor, biomeRegistry, blendingData);
    }

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections,
            LevelHeightAccessor heightAccessor, Registry<Biome> biomeRegistry, Object blendingData) {
        super(pos, upgradeData, heightAccessor, biomeRegistry, 0L, sections, blendingData);
        this.postProcessing = new ArrayList<>();
        for (int i = 0; i < m_151559_(); ++i) {
            postProcessing.add(new ArrayList<>());
        }
    }

    @Override
    public ChunkStatus m_6415_() {
        return status;
    }

    /** setStatus. */
    public void m_7150_(ChunkStatus status) {
        this.status = status;
        m_8092_(true);
    }

    /** addEntity (as NBT). */
    public void m_7979_(CompoundTag tag) {
        entities.add(tag);
    }

    /** getOrCreateCarvingMask. */
    public CarvingMask m_183613_(GenerationStep.Carving step) {
        return carvingMasks.computeIfAbsent(step, s -> new CarvingMask(m_141928_(), m_141937_()));
    }

    /** markPosForPostprocessing. */
    public void m_8113_(BlockPos pos) {
        if (!isOutsideBuildHeight(pos.m_123342_())) {
            int packed = (pos.m_123341_() & 15) | (pos.m_123342_() & 15) << 4 | (pos.m_123343_() & 15) << 8;
            postProcessing.get(m_151564_(pos.m_123342_())).add((short) packed);
        }
    }

    /**
     * The positions marked for post-processing, per section (not a member of the real class; the full chunk takes
     * them over, the chunk's saved NBT keeps them).
     */
    public List<List<Short>> postProcessing() {
        return postProcessing;
    }

    /** setBlockState, marking blocks that need a follow-up update. */
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState previous = super.m_6978_(pos, state, isMoving);
        if (previous != null && status.m_62427_(ChunkStatus.f_62322_) && state != null && !state.m_60795_()) {
            m_8113_(pos);
        }
        return previous;
    }
}

// Stand-in for net.minecraft.world.level.chunk.LevelChunk (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A fully generated chunk that belongs to a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private volatile FullChunkStatus fullStatus;
    private volatile boolean loaded;
    private final Map<Object, Object> attachments = new java.util.concurrent.ConcurrentHashMap<>();
    /** Per section, the packed in-section positions generation marked for a shape update (see {@link #m_62812_}). */
    private final List<List<Short>> postProcessing = new ArrayList<>();

    public LevelChunk(Level level, ChunkPos pos, Registry<Biome> biomeRegistry, LevelChunkSection[] sections) {
        super(pos, UpgradeData.f_63320_, level.m_141937_(), level.m_141928_(), biomeRegistry, 0L, sections);
        this.level = level;
    }

    /** Makes the full chunk from a generated ProtoChunk: sections, heightmaps, block entities and structures. */
    public LevelChunk(Level level, ProtoChunk proto) {
        super(proto.m_7697_(), proto.m_7387_(), proto.m_141937_(), proto.m_141928_(), proto.biomeRegistry(),
                proto.m_6319_(), proto.m_7103_());
        this.level = level;
        for (List<Short> marked : proto.postProcessing()) {
            postProcessing.add(new ArrayList<>(marked));
        }
        for (Map.Entry<BlockPos, BlockEntity> entry : proto.f_187610_.entrySet()) {
            f_187610_.put(entry.getKey(), entry.getValue());
        }
        f_187609_.putAll(proto.f_187609_);
        for (var entry : proto.m_6890_()) {
            m_6005_(entry.getKey()).m_158364_(this, entry.getKey(), entry.getValue().m_64239_());
        }
        m_8040_(proto.m_6633_());
        m_7946_(proto.m_62769_());
        m_8094_(proto.m_6332_());
        m_8092_(true);
    }

    @Override
    public ChunkStatus m_6415_() {
        return ChunkStatus.f_62326_;
    }

    /** getLevel. */
    public Level m_62953_() {
        return level;
    }

    public Level getLevel() {
        return level;
    }

    /** getBlockEntities. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        return Collections.unmodifiableMap(f_187610_);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return m_62954_();
    }

    /** getFullStatus. */
    public FullChunkStatus m_287138_() {
        // Null until setFullStatus is called, unlike the game, where a chunk with no status
        // supplier reports FULL.
        return fullStatus;
    }

    public void setFullStatus(FullChunkStatus status) {
        this.fullStatus = status;
    }

    /**
     * getExistingDataOrNull: the data attached to this chunk under a type (the loader's
     * attachment type object), or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(Object type) {
        return (T) attachments.get(type);
    }

    /** setData: attaches data under a type and returns what was there before. */
    @SuppressWarnings("unchecked")
    public <T> T setData(Object type, T data) {
        m_8092_(true);
        return data == null ? (T) attachments.remove(type) : (T) attachments.put(type, data);
    }

    @Override
    protected boolean dropsBlockEntityWithState() {
        return level.isClientSide;
    }

    /**
     * setBlockState: stores the state as every chunk does (see {@link ChunkAccess#m_6978_}); on the server the old
     * state is told it was removed and, when the block is still the one written, the new state that it was placed.
     * Returns the previous state, or null when nothing changed.
     */
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState previous = super.m_6978_(pos, state, isMoving);
        if (previous == null || level.isClientSide) {
            return previous;
        }
        previous.m_60753_(level, pos, state, isMoving);
        if (!m_8055_(pos).m_60713_(state.m_60734_())) {
            return null;
        }
        if (!level.captureBlockSnapshots) {
            state.m_60696_(level, pos, previous, isMoving);
        }
        return previous;
    }

    /**
     * postProcessGeneration: every block generation marked for post-processing takes the shape its neighbours
     * give it (written with flags 20: no neighbour updates, no drops); then the marks are cleared.
     */
    public void m_62812_() {
        ChunkPos chunkPos = m_7697_();
        for (int index = 0; index < postProcessing.size(); index++) {
            int sectionY = m_151568_(index);
            for (short packed : postProcessing.get(index)) {
                BlockPos pos = new BlockPos(chunkPos.m_45604_() + (packed & 15), (sectionY << 4) + (packed >>> 4 & 15),
                        chunkPos.m_45605_() + (packed >>> 8 & 15));
                BlockState state = m_8055_(pos);
                if (!state.m_60795_()) {
                    level.m_7731_(pos, Block.m_49931_(state, level, pos), 20);
                }
            }
            postProcessing.get(index).clear();
        }
    }

    /** setLoaded / isLoaded. */
    public void m_62913_(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean loaded() {
        return loaded;
    }
}

// Stand-in for mcjty.lostcities.worldgen.ChunkDriver (Lost Cities; outside code that cannot be had here); members as the pack calls them.
package mcjty.lostcities.worldgen;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Writes blocks into the chunk being generated. A cursor (local x and z 0 to 15, absolute y)
 * selects the block; writes are buffered and reach the chunk (through its region) in {@link #actuallyGenerate}.
 */
public class ChunkDriver {
    private LevelAccessor region;
    private ChunkAccess primer;
    private final BlockPos.MutableBlockPos current = new BlockPos.MutableBlockPos();
    private final Map<BlockPos, BlockState> pending = new LinkedHashMap<>();

    /** Targets a chunk of a region; pending writes of the previous target are dropped. */
    public void setPrimer(LevelAccessor region, ChunkAccess primer) {
        this.region = region;
        this.primer = primer;
        pending.clear();
    }

    public LevelAccessor getRegion() {
        return region;
    }

    public ChunkAccess getPrimer() {
        return primer;
    }

    public BlockPos.MutableBlockPos getCurrent() {
        return current;
    }

    /** Moves the cursor to local x/z and absolute y in the current chunk. */
    public ChunkDriver current(int x, int y, int z) {
        current.m_122178_(primer.m_7697_().m_45604_() + (x & 15), y, primer.m_7697_().m_45605_() + (z & 15));
        return this;
    }

    /** Moves the cursor to an absolute position. */
    public ChunkDriver currentAbsolute(BlockPos pos) {
        current.m_122190_(pos);
        return this;
    }

    public int getX() {
        return current.m_123341_() & 15;
    }

    public int getY() {
        return current.m_123342_();
    }

    public int getZ() {
        return current.m_123343_() & 15;
    }

    /** Sets the block at the cursor. */
    public ChunkDriver block(BlockState state) {
        pending.put(current.m_7949_(), state);
        return this;
    }

    /** The block at the cursor, including pending writes. */
    public BlockState getBlock() {
        BlockState state = pending.get(current);
        return state != null ? state : primer.m_8055_(current);
    }

    /** Moves the cursor one block up. */
    public ChunkDriver incY() {
        current.m_122178_(current.m_123341_(), current.m_123342_() + 1, current.m_123343_());
        return this;
    }

    /**
     * Writes the pending blocks into the chunk: through the region when the chunk is the primer of a region (so the
     * region's write checks apply and a refused write is left out), else straight into the chunk.
     */
    public void actuallyGenerate(ChunkAccess chunk) {
        boolean throughRegion = region != null && chunk == primer;
        for (Map.Entry<BlockPos, BlockState> entry : pending.entrySet()) {
            if (throughRegion) {
                region.m_7731_(entry.getKey(), entry.getValue(), 2);
            } else {
                chunk.m_6978_(entry.getKey(), entry.getValue(), false);
            }
        }
        pending.clear();
    }
}

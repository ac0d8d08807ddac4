// Stand-in for net.minecraft.world.level.levelgen.Heightmap (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Per column of a chunk, one above the highest block that matches the type's predicate (the
 * minimum build height when none does). Values are packed into longs as (y - minY), several per
 * long, none spanning two longs.
 */
public class Heightmap {
    private static final int COLUMNS = 256;

    public enum Types {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", Heightmap::notAir),
        WORLD_SURFACE("WORLD_SURFACE", Heightmap::notAir),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", Heightmap::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", Heightmap::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", Heightmap::motionBlocking),
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES",
                state -> motionBlocking(state) && !(state.m_60734_() instanceof LeavesBlock));

        private final String serializationKey;
        private final Predicate<BlockState> isOpaque;

        Types(String serializationKey, Predicate<BlockState> isOpaque) {
            this.serializationKey = serializationKey;
            this.isOpaque = isOpaque;
        }

        /** isOpaque: the predicate a block must meet to count. */
        public Predicate<BlockState> m_64299_() {
            return isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }

        public String getSerializedName() {
            return serializationKey;
        }
    }

    private static boolean notAir(BlockState state) {
        return state != null && !state.m_60795_();
    }

    private static boolean blocksMotion(BlockState state) {
        return state != null && state.m_280555_();
    }

    private static boolean motionBlocking(BlockState state) {
        return state != null && (state.m_280555_() || !state.m_60819_().m_76178_());
    }

    private final ChunkAccess chunk;
    private final Types type;
    private final int minY;
    private final int bits;
    private final int perLong;
    private long[] data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.minY = chunk.m_141937_();
        this.bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(chunk.m_141928_() + 1));
        this.perLong = 64 / bits;
        this.data = new long[(COLUMNS + perLong - 1) / perLong];
    }

    private int getRaw(int index) {
        long word = data[index / perLong];
        int shift = (index % perLong) * bits;
        return (int) ((word >>> shift) & ((1L << bits) - 1));
    }

    private void setRaw(int index, int value) {
        int slot = index / perLong;
        int shift = (index % perLong) * bits;
        long mask = ((1L << bits) - 1) << shift;
        data[slot] = (data[slot] & ~mask) | (((long) value << shift) & mask);
    }

    /** getFirstAvailable(localX, localZ). */
    public int m_64242_(int x, int z) {
        // x and z are masked to 0..15 here, so any pair lands on a column of this chunk.
        // Minecraft's Heightmap uses x + z * 16 unmasked, and its bit storage throws when that
        // index falls outside 0..255.
        return getRaw((x & 15) + (z & 15) * 16) + minY;
    }

    private void setHeight(int x, int z, int height) {
        setRaw((x & 15) + (z & 15) * 16, height - minY);
    }

    /**
     * update after a block change at local x, absolute y, local z. Returns whether the column's
     * value changed.
     */
    public boolean m_64249_(int x, int y, int z, BlockState state) {
        int first = m_64242_(x, z);
        if (y <= first - 2) {
            return false;
        }
        if (type.m_64299_().test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
            return false;
        }
        if (first - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= minY; --below) {
                pos.m_122178_(x, below, z);
                if (type.m_64299_().test(chunk.m_8055_(pos))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, minY);
            return true;
        }
        return false;
    }

    /** getRawData. */
    public long[] m_64239_() {
        return data;
    }

    /** setRawData. */
    public void m_158364_(ChunkAccess chunk, Types type, long[] rawData) {
        if (rawData.length == data.length) {
            System.arraycopy(rawData, 0, data, 0, rawData.length);
        } else {
            data = new long[data.length];
            primeHeightmaps(chunk, Set.of(type));
        }
    }

    /** primeHeightmaps: recomputes the given types for every column of the chunk from the top down. */
    public static void m_64256_(ChunkAccess chunk, Set<Types> types) {
        primeHeightmaps(chunk, types);
    }

    private static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        if (types.isEmpty()) {
            return;
        }
        Heightmap[] maps = new Heightmap[types.size()];
        int n = 0;
        for (Types type : types) {
            maps[n++] = chunk.m_6005_(type);
        }
        LevelChunkSection[] sections = chunk.m_7103_();
        int top = chunk.m_151558_() - 1;
        for (int x = 0; x < 16; ++x) {
            for (int z = 0; z < 16; ++z) {
                int remaining = maps.length;
                boolean[] done = new boolean[maps.length];
                for (Heightmap map : maps) {
                    map.setHeight(x, z, map.minY);
                }
                for (int y = top; y >= chunk.m_141937_() && remaining > 0; --y) {
                    LevelChunkSection section = sections[chunk.m_151564_(y)];
                    if (section.m_188008_()) {
                        y = (y & ~15);
                        continue;
                    }
                    BlockState state = section.m_62982_(x, y & 15, z);
                    if (state == null || state.m_60795_()) {
                        continue;
                    }
                    for (int i = 0; i < maps.length; ++i) {
                        if (!done[i] && maps[i].type.m_64299_().test(state)) {
                            maps[i].setHeight(x, z, y + 1);
                            done[i] = true;
                            --remaining;
                        }
                    }
                }
            }
        }
    }
}

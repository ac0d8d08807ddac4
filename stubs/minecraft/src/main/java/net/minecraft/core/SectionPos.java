// Stand-in for net.minecraft.core.SectionPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section position; packs into a long (22 bits x, 20 bits y, 22 bits z). */
public class SectionPos extends Vec3i {
    private static final long X_MASK = (1L << 22) - 1L;
    private static final long Y_MASK = (1L << 20) - 1L;
    private static final long Z_MASK = (1L << 22) - 1L;

    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }
    public static SectionPos of(ChunkPos pos, int y) { return new SectionPos(pos.x, y, pos.z); }
    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }
    public static SectionPos bottomOf(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        ChunkPos p = chunk.m_7697_();
        return of(p, blockToSectionCoord(chunk.m_141937_()));
    }
    public static SectionPos m_123173_(int x, int y, int z) { return of(x, y, z); }
    public static SectionPos m_123199_(BlockPos pos) { return of(pos); }
    public static SectionPos m_123196_(ChunkPos pos, int y) { return of(pos, y); }
    public static SectionPos m_123184_(long packed) { return of(packed); }
    public static SectionPos m_175562_(net.minecraft.world.level.chunk.ChunkAccess chunk) { return bottomOf(chunk); }

    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }
    public static int sectionRelative(int c) { return c & 15; }
    public static int sectionToBlockCoord(int s) { return s << 4; }
    public static int sectionToBlockCoord(int s, int offset) { return (s << 4) + offset; }
    public static int m_123171_(int c) { return blockToSectionCoord(c); }
    public static int m_175552_(double c) { return blockToSectionCoord(c); }
    public static int m_123207_(int c) { return sectionRelative(c); }
    public static int m_123223_(int s) { return sectionToBlockCoord(s); }
    public static int m_175554_(int s, int offset) { return sectionToBlockCoord(s, offset); }

    public static long asLong(int x, int y, int z) {
        long l = 0L;
        l |= ((long) x & X_MASK) << 42;
        l |= ((long) y & Y_MASK);
        l |= ((long) z & Z_MASK) << 20;
        return l;
    }
    public static long blockToSection(long packedBlock) {
        return asLong(blockToSectionCoord(BlockPos.getX(packedBlock)), blockToSectionCoord(BlockPos.getY(packedBlock)),
                blockToSectionCoord(BlockPos.getZ(packedBlock)));
    }
    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
    public static long m_123209_(int x, int y, int z) { return asLong(x, y, z); }
    public static long m_123235_(long packedBlock) { return blockToSection(packedBlock); }
    public static int m_123213_(long packed) { return x(packed); }
    public static int m_123225_(long packed) { return y(packed); }
    public static int m_123230_(long packed) { return z(packed); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return sectionToBlockCoord(x()); }
    public int minBlockY() { return sectionToBlockCoord(y()); }
    public int minBlockZ() { return sectionToBlockCoord(z()); }
    public int maxBlockX() { return sectionToBlockCoord(x(), 15); }
    public int maxBlockY() { return sectionToBlockCoord(y(), 15); }
    public int maxBlockZ() { return sectionToBlockCoord(z(), 15); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public ChunkPos chunk() { return new ChunkPos(x(), z()); }
    public long asLong() { return asLong(x(), y(), z()); }
    public int m_123170_() { return x(); }
    public int m_123206_() { return y(); }
    public int m_123222_() { return z(); }
    public int m_123229_() { return minBlockX(); }
    public int m_123234_() { return minBlockY(); }
    public int m_123239_() { return minBlockZ(); }
    public int m_123244_() { return maxBlockX(); }
    public int m_123247_() { return maxBlockY(); }
    public int m_123250_() { return maxBlockZ(); }
    public BlockPos m_123249_() { return origin(); }
    public ChunkPos m_123251_() { return chunk(); }
    public long m_123252_() { return asLong(); }
}

// Stand-in for net.minecraft.world.level.ChunkPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** A chunk column position (x, z in chunks); packs into a long (x low, z high). */
public class ChunkPos {
    public static final long INVALID_CHUNK_POS = asLong(1875066, 1875066);
    public static final ChunkPos ZERO = new ChunkPos(0, 0);

    public final int x;
    public final int z;
    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    public ChunkPos(long packed) {
        this(getX(packed), getZ(packed));
    }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }
    public static long pack(int x, int z) { return asLong(x, z); }
    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }
    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }
    public static ChunkPos unpack(long packed) { return new ChunkPos(packed); }
    public static long m_45589_(int x, int z) { return asLong(x, z); }
    public static long m_151388_(BlockPos pos) { return asLong(pos); }
    public static int m_45592_(long packed) { return getX(packed); }
    public static int m_45602_(long packed) { return getZ(packed); }

    public long toLong() { return asLong(x, z); }
    public long pack() { return toLong(); }
    public long m_45588_() { return toLong(); }

    public int getMinBlockX() { return SectionPos.sectionToBlockCoord(x); }
    public int getMinBlockZ() { return SectionPos.sectionToBlockCoord(z); }
    public int getMaxBlockX() { return SectionPos.sectionToBlockCoord(x, 15); }
    public int getMaxBlockZ() { return SectionPos.sectionToBlockCoord(z, 15); }
    public int getMiddleBlockX() { return SectionPos.sectionToBlockCoord(x, 8); }
    public int getMiddleBlockZ() { return SectionPos.sectionToBlockCoord(z, 8); }
    public int getRegionX() { return x >> 5; }
    public int getRegionZ() { return z >> 5; }
    public int getRegionLocalX() { return x & 31; }
    public int getRegionLocalZ() { return z & 31; }
    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
    public BlockPos getBlockAt(int lx, int y, int lz) { return new BlockPos(getBlockX(lx), y, getBlockZ(lz)); }
    public int getBlockX(int lx) { return SectionPos.sectionToBlockCoord(x, lx); }
    public int getBlockZ(int lz) { return SectionPos.sectionToBlockCoord(z, lz); }
    public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }

    public int m_45604_() { return getMinBlockX(); }
    public int m_45605_() { return getMinBlockZ(); }
    public int m_45608_() { return getMaxBlockX(); }
    public int m_45609_() { return getMaxBlockZ(); }
    public int m_151390_() { return getMiddleBlockX(); }
    public int m_151393_() { return getMiddleBlockZ(); }
    public int m_45610_() { return getRegionX(); }
    public int m_45612_() { return getRegionZ(); }
    public int m_45613_() { return getRegionLocalX(); }
    public int m_45614_() { return getRegionLocalZ(); }
    public BlockPos m_45615_() { return getWorldPosition(); }
    public BlockPos m_151394_(int y) { return getMiddleBlockPosition(y); }
    public BlockPos m_151384_(int lx, int y, int lz) { return getBlockAt(lx, y, lz); }
    public int m_151382_(int lx) { return getBlockX(lx); }
    public int m_151391_(int lz) { return getBlockZ(lz); }
    public int m_45594_(ChunkPos o) { return getChessboardDistance(o); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ChunkPos c && c.x == x && c.z == z;
    }

    /**
     * Hashes the packed long here; Minecraft's ChunkPos mixes x and z with its own multiply-add
     * hash, so hash values and hash-set order differ.
     */
    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}

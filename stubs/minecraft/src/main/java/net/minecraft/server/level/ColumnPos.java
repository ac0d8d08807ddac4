// Stand-in for net.minecraft.server.level.ColumnPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

/** A block column: x and z. */
public record ColumnPos(int x, int z) {
    /** asLong: x in the low 32 bits, z in the high */
    public static long m_143197_(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

}

// Stand-in for net.minecraft.core.QuartPos (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core;

/** Quarter-chunk (4-block) coordinates, as biomes use them. */
public final class QuartPos {
    public static final int BITS = 2;
    public static final int SIZE = 4;
    public static final int MASK = 3;
    private static final int SECTION_TO_QUARTS_BITS = 2;

    private QuartPos() {
    }

    public static int fromBlock(int c) { return c >> BITS; }
    public static int quartLocal(int c) { return c & MASK; }
    public static int toBlock(int q) { return q << BITS; }
    public static int fromSection(int s) { return s << SECTION_TO_QUARTS_BITS; }
    public static int toSection(int q) { return q >> SECTION_TO_QUARTS_BITS; }
    public static int m_175400_(int c) { return fromBlock(c); }
    public static int m_198376_(int c) { return quartLocal(c); }
    public static int m_175402_(int q) { return toBlock(q); }
    public static int m_175404_(int s) { return fromSection(s); }
    public static int m_175406_(int q) { return toSection(q); }
}

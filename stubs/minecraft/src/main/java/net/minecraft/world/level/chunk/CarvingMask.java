// Stand-in for net.minecraft.world.level.chunk.CarvingMask (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.BitSet;

/** The blocks of one chunk a carver has cut, as bits per local position, plus an extra mask. */
public class CarvingMask {
    private final int f_187576_;
    private final BitSet f_187577_;
    private CarvingMask.Mask f_196706_ = (x, y, z) -> false;

    /** A test on local x, absolute y and local z. */
    @FunctionalInterface
    public interface Mask {
        boolean m_196716_(int x, int y, int z);
    }

    /** A test on local x, absolute y and local z that decides whether a carver may cut there. */
    @FunctionalInterface
    public interface Filter {
        boolean test(int x, int y, int z);
    }

    public CarvingMask(int height, int minY) {
        this.f_187576_ = minY;
        this.f_187577_ = new BitSet(256 * height);
    }

    public CarvingMask(long[] data, int minY) {
        this.f_187576_ = minY;
        this.f_187577_ = BitSet.valueOf(data);
    }

    private int index(int x, int y, int z) {
        return (x & 15) | (z & 15) << 4 | (y - f_187576_) << 8;
    }

    /** setAdditionalMask. */
    public void m_196710_(CarvingMask.Mask mask) {
        this.f_196706_ = mask;
    }

    /** set. */
    public void m_187585_(int x, int y, int z) {
        f_187577_.set(index(x, y, z));
    }

    /** get: the bit or the additional mask. */
    public boolean m_187594_(int x, int y, int z) {
        return f_196706_.m_196716_(x, y, z) || f_187577_.get(index(x, y, z));
    }
}

// Stand-in for net.minecraft.world.level.chunk.PalettedContainer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A cube of values, edge 16 for block states or 4 for biomes (index y, z, x): one value while every cell holds it,
 * as the game's single-value palette, then a plain array once another value is set. The real palette compression is
 * left out.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int edge;
    /** The value of every cell while {@link #values} is null. */
    private final Object single;
    private volatile Object[] values;

    public PalettedContainer(int edge, T fill) {
        if (edge <= 0) {
            throw new IllegalArgumentException("edge " + edge);
        }
        this.edge = edge;
        this.single = fill;
    }

    private PalettedContainer(int edge, Object single, Object[] values) {
        this.edge = edge;
        this.single = single;
        this.values = values;
    }

    public int edge() {
        return edge;
    }

    private int index(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= edge || y >= edge || z >= edge) {
            throw new IndexOutOfBoundsException(x + "," + y + "," + z + " outside " + edge);
        }
        return (y * edge + z) * edge + x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) {
        int i = index(x, y, z);
        Object[] cells = values;
        return (T) (cells == null ? single : cells[i]);
    }

    /** getAndSet: stores the value and returns the one it replaces. */
    @SuppressWarnings("unchecked")
    public synchronized T m_63091_(int x, int y, int z, T value) {
        int i = index(x, y, z);
        Object[] cells = values;
        if (cells == null) {
            if (value == single) {
                return value;
            }
            cells = new Object[edge * edge * edge];
            Arrays.fill(cells, single);
            cells[i] = value;
            values = cells;
            return (T) single;
        }
        T previous = (T) cells[i];
        cells[i] = value;
        return previous;
    }

    /** getAndSetUnchecked. */
    public T m_63127_(int x, int y, int z, T value) {
        return m_63091_(x, y, z, value);
    }

    public T getAndSet(int x, int y, int z, T value) {
        return m_63091_(x, y, z, value);
    }

    public void set(int x, int y, int z, T value) {
        m_63091_(x, y, z, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void m_196879_(Consumer<T> action) {
        Object[] cells = values;
        for (int i = 0; i < edge * edge * edge; i++) {
            action.accept((T) (cells == null ? single : cells[i]));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean m_63109_(Predicate<T> predicate) {
        Object[] cells = values;
        if (cells == null) {
            return predicate.test((T) single);
        }
        for (Object value : cells) {
            if (predicate.test((T) value)) {
                return true;
            }
        }
        return false;
    }

    /** copy. */
    public PalettedContainer<T> m_199931_() {
        Object[] cells = values;
        return new PalettedContainer<>(edge, single, cells == null ? null : cells.clone());
    }

    public PalettedContainer<T> copy() {
        return m_199931_();
    }

    @Override
    public PalettedContainer<T> m_238334_() {
        return m_199931_();
    }

    /** acquire / release: the real container checks single-threaded access; nothing to do here. */
    public void m_63084_() {
    }

    public void m_63120_() {
    }
}

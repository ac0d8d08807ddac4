// Stand-in for net.minecraft.world.level.chunk.PalettedContainer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A cube of values, edge 16 for block states or 4 for biomes, kept as a plain array
 * (index y, z, x). The real palette compression is left out.
 */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int edge;
    private final Object[] values;

    public PalettedContainer(int edge, T fill) {
        if (edge <= 0) {
            throw new IllegalArgumentException("edge " + edge);
        }
        this.edge = edge;
        this.values = new Object[edge * edge * edge];
        Arrays.fill(values, fill);
    }

    private PalettedContainer(int edge, Object[] values) {
        this.edge = edge;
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
        return (T) values[index(x, y, z)];
    }

    /** getAndSet: stores the value and returns the one it replaces. */
    @SuppressWarnings("unchecked")
    public synchronized T m_63091_(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T previous = (T) values[i];
        values[i] = value;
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
        for (Object value : values) {
            action.accept((T) value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean m_63109_(Predicate<T> predicate) {
        for (Object value : values) {
            if (predicate.test((T) value)) {
                return true;
            }
        }
        return false;
    }

    /** copy. */
    public PalettedContainer<T> m_199931_() {
        return new PalettedContainer<>(edge, values.clone());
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

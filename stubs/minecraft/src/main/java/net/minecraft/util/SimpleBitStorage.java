// Stand-in for net.minecraft.util.SimpleBitStorage (outside code that cannot be had here): fixed-width unsigned values packed into longs, none spanning two longs.
package net.minecraft.util;

public class SimpleBitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size, int[] values) {
        this(bits, size);
        for (int i = 0; i < values.length; i++) m_13524_(i, values[i]);
    }

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, (long[]) null);
    }

    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("Bits out of range: " + bits);
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        int length = (size + valuesPerLong - 1) / valuesPerLong;
        if (data != null) {
            if (data.length != length) {
                throw new InitializationException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
            }
            this.data = data;
        } else {
            this.data = new long[length];
        }
    }

    private int cellIndex(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException in this stub; the game's
        // class rejects it with IllegalArgumentException.
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index " + index + " out of 0.." + (size - 1));
        return index / valuesPerLong;
    }

    /** Sets the value and returns the old one. */
    public int m_13516_(int index, int value) {
        int cell = cellIndex(index);
        int shift = (index - cell * valuesPerLong) * bits;
        long word = data[cell];
        int old = (int) (word >> shift & mask);
        // A value wider than the width is silently masked here, so 5 stored in 2 bits becomes 1;
        // the game's class throws IllegalArgumentException for a value outside 0..mask.
        data[cell] = word & ~(mask << shift) | ((long) value & mask) << shift;
        return old;
    }

    public void m_13524_(int index, int value) {
        m_13516_(index, value);
    }

    public int m_13514_(int index) {
        int cell = cellIndex(index);
        int shift = (index - cell * valuesPerLong) * bits;
        return (int) (data[cell] >> shift & mask);
    }

    public long[] m_13513_() {
        return data;
    }

    public int m_13521_() {
        return size;
    }

    public int m_144604_() {
        return bits;
    }

    /** Thrown when the given longs do not fit the size and width. */
    public static class InitializationException extends RuntimeException {
        InitializationException(String message) {
            super(message);
        }
    }
}

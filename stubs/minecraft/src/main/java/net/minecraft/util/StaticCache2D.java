// Stand-in for net.minecraft.util.StaticCache2D (outside code that cannot be had here): values made once for each cell of a square around a centre.
package net.minecraft.util;

import java.util.Locale;
import java.util.function.Consumer;

public class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int sizeX;
    private final int sizeZ;
    private final Object[] cache;

    /** Makes a value for every cell within the range of the centre. */
    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        int minX = centerX - range;
        int minZ = centerZ - range;
        int size = 2 * range + 1;
        return new StaticCache2D<>(minX, minZ, size, size, initializer);
    }

    private StaticCache2D(int minX, int minZ, int sizeX, int sizeZ, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.cache = new Object[sizeX * sizeZ];
        for (int x = minX; x < minX + sizeX; x++) {
            for (int z = minZ; z < minZ + sizeZ; z++) {
                cache[index(x, z)] = initializer.get(x, z);
            }
        }
    }

    public void forEach(Consumer<T> consumer) {
        for (Object value : cache) consumer.accept(cast(value));
    }

    public T get(int x, int z) {
        if (!contains(x, z)) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Requested out of range value (%s,%s) from %s", x, z, this));
        }
        return cast(cache[index(x, z)]);
    }

    public boolean contains(int x, int z) {
        int dx = x - minX;
        int dz = z - minZ;
        return dx >= 0 && dx < sizeX && dz >= 0 && dz < sizeZ;
    }

    private int index(int x, int z) {
        return (x - minX) * sizeZ + (z - minZ);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "StaticCache2D[%d, %d, %d, %d]", minX, minZ, minX + sizeX, minZ + sizeZ);
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }
}

/*
 * Eagerly builds a (2r+1)-by-(2r+1) grid of chunk holders centred on a chunk coordinate, asking
 * the Factory once per cell in the constructor. It then serves holders by absolute chunk
 * coordinates and rejects any coordinate outside the grid.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.world.level.chunk.ChunkAccess;

/** Fixed-size square grid of detached chunk holders around a center chunk. */
final class DetachedChunkCache {
    /**
     * The lowest corner of the grid; the holder for (x, z) sits at index (x-minX)*size+(z-minZ).
     */
    private final int minX;
    private final int minZ;
    private final int size;
    private final DetachedGenerationChunkHolder[] holders;

    private DetachedChunkCache(int centerX, int centerZ, int radius, Factory factory) {
        // Radius 2 gives size 5, so 25 holders cover center-2 through center+2 on each axis.
        this.size = radius * 2 + 1;
        this.minX = centerX - radius;
        this.minZ = centerZ - radius;
        this.holders = new DetachedGenerationChunkHolder[size * size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                holders[x * size + z] = Objects.requireNonNull(
                        factory.create(minX + x, minZ + z),
                        "holder");
            }
        }
    }

    static DetachedChunkCache create(
            int centerX,
            int centerZ,
            int expectedRadius,
            Factory factory) {
        return new DetachedChunkCache(centerX, centerZ, expectedRadius, factory);
    }

    /**
     * Works on offsets from the corner, so coordinates below minX or minZ give negative offsets
     * and are rejected.
     */
    boolean contains(int x, int z) {
        int relativeX = x - minX;
        int relativeZ = z - minZ;
        return relativeX >= 0 && relativeZ >= 0
                && relativeX < size && relativeZ < size;
    }

    DetachedGenerationChunkHolder get(int x, int z) {
        if (!contains(x, z)) {
            throw new IllegalArgumentException(
                    "Requested out of range value (" + x + "," + z + ") from " + this);
        }
        return holders[(x - minX) * size + (z - minZ)];
    }

    void forEach(Consumer<DetachedGenerationChunkHolder> action) {
        for (DetachedGenerationChunkHolder holder : holders) action.accept(holder);
    }

    /**
     * Returns chunks in z-outer, x-inner order, which differs from the x-major storage layout.
     * Radius 1 gives 9 chunks starting at (centerX-1, centerZ-1) and then (centerX, centerZ-1).
     * Every requested chunk must lie in the grid, or get throws.
     */
    List<ChunkAccess> square(int centerX, int centerZ, int radius) {
        int width = radius * 2 + 1;
        List<ChunkAccess> chunks = new ArrayList<>(width * width);
        for (int z = -radius; z <= radius; z++) {
            for (int x = -radius; x <= radius; x++) {
                chunks.add(get(centerX + x, centerZ + z).detachedChunk());
            }
        }
        return chunks;
    }

    @Override
    public String toString() {
        return "DetachedChunkCache[" + minX + ", " + minZ + ", size " + size + "]";
    }

    /**
     * Must return a non-null holder for each coordinate, or construction fails.
     */
    interface Factory {
        DetachedGenerationChunkHolder create(int x, int z);
    }
}

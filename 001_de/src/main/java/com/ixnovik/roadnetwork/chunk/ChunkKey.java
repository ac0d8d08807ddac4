/*
 * Identifies a 16-by-16 block chunk by its coordinates and orders keys by x, then z.
 */
package com.ixnovik.roadnetwork.chunk;

/**
 * A chunk position. Ordered by x, then z.
 */
public record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
    /** The chunk holding the block column (blockX, blockZ). */
    public static ChunkKey containing(int blockX, int blockZ) {
        // The arithmetic shift rounds toward negative infinity, so block -1 falls in chunk -1, not
        // 0.
        return new ChunkKey(blockX >> 4, blockZ >> 4);
    }

    @Override
    public int compareTo(ChunkKey other) {
        int byX = Integer.compare(x, other.x);
        return byX != 0 ? byX : Integer.compare(z, other.z);
    }
}

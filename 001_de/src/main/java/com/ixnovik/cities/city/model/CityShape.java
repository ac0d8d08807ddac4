/*
 * Holds a city's chunks together with its size class and frame, and the canonical constructor
 * checks and freezes them. The chunks are copied into a sorted set that must be non-empty, hold no
 * more chunks than width times depth, and span no more than the frame on either axis. contains
 * answers membership by value.
 */
package com.ixnovik.cities.city.model;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The chunks a city covers (relative to its centre), its size class and the extent of its frame in
 * chunks. The chunks are held in chunk order.
 */
public record CityShape(CitySizeClass sizeClass, int widthChunks, int depthChunks, Set<CityChunk> chunks) {
    public CityShape {
        Objects.requireNonNull(sizeClass, "sizeClass");
        if (widthChunks < 1 || depthChunks < 1) {
            throw new IllegalArgumentException("City shape extent must be positive");
        }
        TreeSet<CityChunk> sorted = new TreeSet<>(chunks);
        // The product is taken as a long so a large frame cannot overflow; a 3 x 2 frame allows at
        // most 6 chunks.
        if (sorted.isEmpty() || sorted.size() > (long) widthChunks * depthChunks) {
            throw new IllegalArgumentException("City shape chunk count does not fit its extent");
        }
        int minX = sorted.first().x();
        int maxX = minX;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CityChunk chunk : sorted) {
            minX = Math.min(minX, chunk.x());
            maxX = Math.max(maxX, chunk.x());
            minZ = Math.min(minZ, chunk.z());
            maxZ = Math.max(maxZ, chunk.z());
        }
        // This checks how far the chunks spread, not where they sit: chunks from x = -1 to 1 fit a
        // width of 3 wherever the frame lies.
        if (maxX - minX + 1 > widthChunks || maxZ - minZ + 1 > depthChunks) {
            throw new IllegalArgumentException("City shape chunks exceed its extent");
        }
        chunks = Collections.unmodifiableSet(sorted);
    }

    public boolean contains(CityChunk chunk) {
        return chunks.contains(chunk);
    }

    public boolean contains(int chunkX, int chunkZ) {
        return contains(new CityChunk(chunkX, chunkZ));
    }
}

/*
 * Pairs a decoded slice with the protection mask it names and enforces their agreement on
 * construction: same chunk, a mask root equal to the slice's recorded root, and no write position
 * inside the mask. ProtectionMask keeps its cells sorted, which makes binary-search lookup and a
 * deterministic root possible.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * What the chunk archive holds for one road chunk, decoded: the prepared slice and the protection
 * mask it was prepared under. The slice names the mask by its root, so the two only travel
 * together.
 */
public record PreparedChunkWorkPackage(PreparedChunkSlice slice, ProtectionMask protectionMask) {

    /**
     * The cells of the chunk the planner kept out of the road work (protected ground next to the
     * road), in (x, y, z) order, each once.
     */
    public record ProtectionMask(ChunkKey chunk, List<Cell> cells) {
        /**
         * The same x, then y, then z order drives both the constructor check and binarySearch;
         * contains is only correct because the two agree.
         */
        private static final Comparator<Cell> ORDER = Comparator.comparingInt(Cell::x)
                .thenComparingInt(Cell::y).thenComparingInt(Cell::z);

        /** One protected block position. */
        public record Cell(int x, int y, int z) {
        }

        /**
         * Each cell must lie in the mask's chunk by its x and z, and must sort strictly after its
         * predecessor. This rejects both unsorted and duplicate cells; for example, (1,5,2)
         * followed by (1,5,2) fails.
         */
        public ProtectionMask {
            Objects.requireNonNull(chunk, "chunk");
            List<Cell> ordered = new ArrayList<>(Objects.requireNonNull(cells, "cells"));
            for (int index = 0; index < ordered.size(); index++) {
                Cell cell = Objects.requireNonNull(ordered.get(index), "cell");
                if (!ChunkKey.containing(cell.x(), cell.z()).equals(chunk)
                        || index > 0 && ORDER.compare(ordered.get(index - 1), cell) >= 0) {
                    throw new IllegalArgumentException("INVALID_PROTECTION_MASK_CELL");
                }
            }
            cells = List.copyOf(ordered);
        }

        public boolean contains(int x, int y, int z) {
            return java.util.Collections.binarySearch(cells, new Cell(x, y, z), ORDER) >= 0;
        }

        /**
         * The chunk, the cell count and every cell in order all enter the hash, so the mask root
         * covers the exact sorted cell list.
         */
        public String rootSha256() {
            CanonicalSha256 root = new CanonicalSha256("dtc-road-network:prepared-chunk-protection-mask:v1")
                    .put(chunk.x()).put(chunk.z()).put(cells.size());
            for (Cell cell : cells) {
                root.put(cell.x()).put(cell.y()).put(cell.z());
            }
            return root.finish();
        }
    }

    public PreparedChunkWorkPackage {
        Objects.requireNonNull(slice, "slice");
        Objects.requireNonNull(protectionMask, "protectionMask");
        if (!protectionMask.chunk().equals(slice.chunk())
                || !protectionMask.rootSha256().equals(slice.protectionMaskRootSha256())) {
            throw new IllegalArgumentException("PROTECTION_MASK_NOT_OF_SLICE");
        }
        // The road never writes into ground it was told to protect.
        for (PreparedBlockWrite write : slice.writes()) {
            // Each write is a binary search over the sorted mask, so the check costs O(writes ×
            // log cells).
            if (protectionMask.contains(write.x(), write.y(), write.z())) {
                throw new IllegalArgumentException("WRITE_INSIDE_PROTECTION_MASK");
            }
        }
    }
}

/*
 * Records one building placement over a rectangle of chunks. Its tile grid is indexed first by the
 * x offset (width rows), then by the z offset (depth entries). The constructor checks the extent
 * and the grid shape, then stores unmodifiable copies. covers, chunks and tileBuildingAt share the
 * same half-open footprint.
 */
package com.ixnovik.cities.city.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One catalog building placed in a city: its placement and building ids, the native
 * multi-building it stands for, its category, its top-left chunk and extent, and the native tile
 * building of each covered chunk (width rows of depth entries).
 */
public record CityBuildingPlacement(String placementId, String buildingId, String multibuildingId, String category,
                                    CityChunk topLeft, int widthChunks, int depthChunks,
                                    List<List<String>> tileBuildings) {
    public CityBuildingPlacement {
        Objects.requireNonNull(placementId, "placementId");
        Objects.requireNonNull(buildingId, "buildingId");
        Objects.requireNonNull(multibuildingId, "multibuildingId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(topLeft, "topLeft");
        if (widthChunks < 1 || depthChunks < 1) {
            throw new IllegalArgumentException("Building placement extent must be positive");
        }
        // Rows are counted against the width and entries per row against the depth. A 2 by 3
        // placement needs two rows of three ids each.
        if (tileBuildings.size() != widthChunks) {
            throw new IllegalArgumentException("Building tile rows differ from its width");
        }
        List<List<String>> rows = new ArrayList<>(widthChunks);
        for (List<String> row : tileBuildings) {
            if (row.size() != depthChunks) {
                throw new IllegalArgumentException("Building tile row differs from its depth");
            }
            rows.add(List.copyOf(row));
        }
        tileBuildings = List.copyOf(rows);
    }

    /** True when the chunk lies in this placement's footprint. */
    public boolean covers(CityChunk chunk) {
        // Half-open bounds: topLeft (2,3) with width 2 and depth 1 covers x 2..3 at z 3 only.
        return chunk.x() >= topLeft.x() && chunk.x() < topLeft.x() + widthChunks
                && chunk.z() >= topLeft.z() && chunk.z() < topLeft.z() + depthChunks;
    }

    /** Every chunk of the footprint, row by row. */
    public List<CityChunk> chunks() {
        List<CityChunk> chunks = new ArrayList<>(widthChunks * depthChunks);
        // The x offset is the outer loop, so topLeft (2,3) with width 2 and depth 1 yields (2,3),
        // then (3,3).
        for (int dx = 0; dx < widthChunks; dx++) {
            for (int dz = 0; dz < depthChunks; dz++) {
                chunks.add(topLeft.offset(dx, dz));
            }
        }
        return chunks;
    }

    public String tileBuildingAt(CityChunk chunk) {
        if (!covers(chunk)) {
            throw new IllegalArgumentException("Chunk lies outside the building placement: " + chunk);
        }
        // Indexed by x offset first, then z offset, matching the order the constructor checked.
        return tileBuildings.get(chunk.x() - topLeft.x()).get(chunk.z() - topLeft.z());
    }
}

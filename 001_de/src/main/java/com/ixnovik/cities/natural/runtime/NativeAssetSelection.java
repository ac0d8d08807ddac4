/*
 * Describes the native building cell chosen for one materialized chunk, with its footprint and the
 * chunk's cell inside it. licensedMulti builds one from a catalog entry and a local cell, and the
 * constructor rejects any cell outside the footprint.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Objects;
import java.util.Optional;

/**
 * The native assets of one materialized chunk: the asset root and city style, the building (or
 * the street part) and, for a multi-chunk building, its id (empty for a single-chunk building), size in chunks
 * and this chunk's cell.
 */
public record NativeAssetSelection(String rootSha256, String cityStyleId, String buildingId, String streetPartId,
                                   Optional<String> multiBuildingId, int multiWidth, int multiDepth, int multiX, int multiZ) {
    public NativeAssetSelection {
        Objects.requireNonNull(rootSha256, "rootSha256");
        Objects.requireNonNull(cityStyleId, "cityStyleId");
        Objects.requireNonNull(buildingId, "buildingId");
        Objects.requireNonNull(streetPartId, "streetPartId");
        Objects.requireNonNull(multiBuildingId, "multiBuildingId");
        // For a 2 by 3 footprint valid cells run x 0..1 and z 0..2, so (2, 0) is rejected; a
        // single-chunk building allows only (0, 0).
        if (multiWidth < 1 || multiDepth < 1 || multiX < 0 || multiZ < 0 || multiX >= multiWidth || multiZ >= multiDepth) {
            throw new IllegalArgumentException("Multi-building cell lies outside its footprint");
        }
    }

    /** The cell (localX, localZ) of a licensed catalog building. */
    public static NativeAssetSelection licensedMulti(NativeAssetCatalog.Entry entry, int localX, int localZ) {
        Objects.requireNonNull(entry, "native asset entry");
        // The multi-building id is present only when either dimension exceeds 1, matching
        // isMultiBuilding.
        return new NativeAssetSelection(entry.rootSha256(), entry.cityStyleId(), entry.buildingId(), entry.streetPartId(),
                entry.dimX() > 1 || entry.dimZ() > 1 ? Optional.of(entry.multiBuildingId()) : Optional.empty(),
                entry.dimX(), entry.dimZ(), localX, localZ);
    }

    public boolean isMultiBuilding() {
        return multiWidth > 1 || multiDepth > 1;
    }
}

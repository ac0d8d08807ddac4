/*
 * Records where one building asset is placed: the plot, its quarter-turn rotation, a mirror flag,
 * a seed and the grid cells it covers. The canonical constructor rejects missing values. It also
 * rewrites the occupied cells into a sorted, unmodifiable set that must include the plot's anchor
 * cell. The shorter constructor occupies only that anchor cell.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public record BuildingPlacement(
        String buildingAssetId,
        Plot plot,
        Geometry.QuarterRotation rotation,
        boolean mirror,
        long placementSeed,
        Set<GridPos> occupiedCells) {
    public BuildingPlacement {
        if (buildingAssetId == null || buildingAssetId.isBlank()) {
            throw new IllegalArgumentException("building asset id is required");
        }
        Objects.requireNonNull(plot, "plot");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(occupiedCells, "occupiedCells");
        // Sorting, then collecting into a LinkedHashSet, gives the same iteration order whatever
        // set the caller passed in. Duplicate cells collapse into one, and a null cell throws
        // NullPointerException.
        LinkedHashSet<GridPos> cells = occupiedCells.stream()
                .map(cell -> Objects.requireNonNull(cell, "occupied cell"))
                .sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // A footprint that leaves out plot.cell() is rejected, even if it has other cells.
        if (cells.isEmpty() || !cells.contains(plot.cell())) {
            throw new IllegalArgumentException("building occupancy must contain its road-facing anchor cell");
        }
        occupiedCells = Collections.unmodifiableSet(cells);
    }

    public BuildingPlacement(
            String buildingAssetId,
            Plot plot,
            Geometry.QuarterRotation rotation,
            boolean mirror,
            long placementSeed) {
        // Single-cell footprint: the anchor cell alone, which passes the containment check above.
        this(buildingAssetId, plot, rotation, mirror, placementSeed, Set.of(plot.cell()));
    }
}

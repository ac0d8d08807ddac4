/*
 * Assigns each placement a frontage retreat distance and shifts a building origin back from its
 * frontage by a given distance. frontageRetreats validates asset and plot ids and maps every plot
 * to a retreat of zero, and retreat applies a distance along the frontage axis.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Validates the final building pose while preserving each road-aligned anchor. */
public final class BuildingPlacementLayout {
    private BuildingPlacementLayout() {}

    /**
     * Maps each plot id to its retreat, throwing on duplicate asset ids, a placement whose asset
     * is missing, or two placements on the same plot.
     */
    public static Map<String, Integer> frontageRetreats(List<BuildingPlacement> placements,
                                                        List<RuntimeBuildingAsset> assets,
                                                        RoadModels.RoadProfile profile) {
        Objects.requireNonNull(placements, "placements");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(profile, "profile");
        Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            if (assetsById.put(asset.id(), asset) != null) {
                throw new IllegalArgumentException("duplicate building planner asset " + asset.id());
            }
        }

        // Sorting by plot id makes the order of the checks, and so the first error reported,
        // independent of input order.
        List<BuildingPlacement> ordered = placements.stream()
                .sorted(Comparator.comparing(placement -> placement.plot().id()))
                .toList();
        Map<String, Integer> retreats = new LinkedHashMap<>();
        for (BuildingPlacement placement : ordered) {
            RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
            if (asset == null) {
                throw new IllegalStateException("missing building planner asset "
                        + placement.buildingAssetId());
            }
            // Every plot keeps its road-aligned anchor, so each retreat is zero.
            if (retreats.put(placement.plot().id(), Integer.valueOf(0)) != null) {
                throw new IllegalArgumentException("duplicate building plot " + placement.plot().id());
            }
        }
        // Returned as an unmodifiable copy, so callers cannot change the retreats.
        return Map.copyOf(retreats);
    }

    /**
     * Moves the origin against the frontage step: with stepX 1, stepZ 0, x 100 and a retreat of 3
     * the result has x 97 and unchanged y and z. A retreat of zero returns an equal position, and
     * overflow throws ArithmeticException.
     */
    public static Geometry.BlockPosition retreat(Geometry.BlockPosition direct,
                                                 CardinalDirection frontage,
                                                 int retreatBlocks) {
        Objects.requireNonNull(direct, "direct");
        Objects.requireNonNull(frontage, "frontage");
        if (retreatBlocks < 0) {
            throw new IllegalArgumentException("retreat must not be negative");
        }
        return new Geometry.BlockPosition(
                Math.subtractExact(direct.x(), Math.multiplyExact(frontage.stepX(), retreatBlocks)),
                direct.y(),
                Math.subtractExact(direct.z(), Math.multiplyExact(frontage.stepZ(), retreatBlocks)));
    }
}

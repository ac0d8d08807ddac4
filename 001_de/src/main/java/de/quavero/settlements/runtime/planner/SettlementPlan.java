/*
 * Bundles everything generated for one settlement: ids, sizes, the road graph and its derived road
 * network, road placements, plots, buildings, district layout, layout version and notes. The
 * shorter constructors fill in defaults before reaching the canonical one: layout version 8, then
 * CityDistrictLayout.legacy, then RoadNetworkPlan.legacy built from the graph. The canonical
 * constructor checks that the graph and network cover the same cells. It also validates building
 * reservations against plots, asset limits and road cells. deterministicId derives a repeatable
 * settlement id from seed and size.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Complete deterministic plan for one validated settlement. */
public record SettlementPlan(UUID settlementId, long seed, SettlementSize requestedSize,
                             SettlementSize actualSize, String roadProfile, int gridCellSize,
                             RoadGraph roadGraph, RoadNetworkPlan roadNetwork,
                             List<RoadPlacement> roads, List<Plot> plots,
                             List<BuildingPlacement> buildings, CityDistrictLayout cityLayout,
                             int materializedLayoutVersion, List<String> notes) {

    /**
     * List.copyOf throws NullPointerException for null roads, plots, buildings or notes, or for a
     * null element in them.
     */
    public SettlementPlan {
        Objects.requireNonNull(settlementId, "settlementId");
        Objects.requireNonNull(requestedSize, "requestedSize");
        Objects.requireNonNull(actualSize, "actualSize");
        if (roadProfile == null || roadProfile.isBlank() || gridCellSize <= 0) {
            throw new IllegalArgumentException("road profile and positive grid cell size are required");
        }
        roadGraph = Objects.requireNonNull(roadGraph, "roadGraph");
        roadNetwork = Objects.requireNonNull(roadNetwork, "roadNetwork");
        // This is set equality, so the network must hold a class for exactly the graph's cells. A
        // network from RoadNetworkPlan.legacy on the same graph puts every graph cell in its class
        // map.
        if (!roadGraph.cells().equals(roadNetwork.cellClasses().keySet())) {
            throw new IllegalArgumentException("road graph and frozen road-network cells differ");
        }
        roads = List.copyOf(roads);
        plots = List.copyOf(plots);
        buildings = List.copyOf(buildings);
        cityLayout = Objects.requireNonNull(cityLayout, "cityLayout");
        // Version 8 is always accepted; any other version must be supported by the frozen legacy
        // catalog.
        if (materializedLayoutVersion != 8
                && !FrozenLegacyCityAssetCatalog.supports(materializedLayoutVersion)) {
            throw new IllegalArgumentException("unsupported materialized layout version "
                    + materializedLayoutVersion);
        }
        validateBuildingReservations(roadGraph, plots, buildings, materializedLayoutVersion);
        notes = List.copyOf(notes);
    }

    /**
     * Defaults the materialized layout version to 8.
     */
    public SettlementPlan(UUID settlementId, long seed, SettlementSize requestedSize,
            SettlementSize actualSize, String roadProfile, int gridCellSize, RoadGraph roadGraph,
            RoadNetworkPlan roadNetwork, List<RoadPlacement> roads, List<Plot> plots,
            List<BuildingPlacement> buildings, CityDistrictLayout cityLayout, List<String> notes) {
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph,
                roadNetwork, roads, plots, buildings, cityLayout, 8, notes);
    }

    /**
     * Builds the district layout from the unvalidated inputs; validation runs afterwards in the
     * canonical constructor.
     */
    public SettlementPlan(UUID settlementId, long seed, SettlementSize requestedSize,
            SettlementSize actualSize, String roadProfile, int gridCellSize, RoadGraph roadGraph,
            RoadNetworkPlan roadNetwork, List<RoadPlacement> roads, List<Plot> plots,
            List<BuildingPlacement> buildings, List<String> notes) {
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph,
                roadNetwork, roads, plots, buildings,
                CityDistrictLayout.legacy(roadGraph, plots, buildings), notes);
    }

    /** Derives an explicit single-entry road network from the grid graph. */
    public SettlementPlan(UUID settlementId, long seed, SettlementSize requestedSize,
            SettlementSize actualSize, String roadProfile, int gridCellSize, RoadGraph roadGraph,
            List<RoadPlacement> roads, List<Plot> plots, List<BuildingPlacement> buildings,
            List<String> notes) {
        // RoadNetworkPlan.legacy rejects a non-positive grid size itself, so that case fails
        // before the canonical check.
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph,
                RoadNetworkPlan.legacy(roadGraph, gridCellSize), roads, plots, buildings, notes);
    }

    /**
     * nameUUIDFromBytes yields a name-based UUID, so the same seed and size always produce the
     * same id; the size contributes its toString text.
     */
    public static UUID deterministicId(long seed, SettlementSize size) {
        return UUID.nameUUIDFromBytes(
                ("dtc-settlement:" + seed + ":" + size).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Enforces that plot ids are unique, each building sits on one of the plan's plots, and no
     * plot holds two buildings. Asset ids must be unique unless the layout version is frozen
     * legacy, where per-asset counts are capped instead. No occupied cell may be a road cell.
     */
    private static void validateBuildingReservations(RoadGraph graph, List<Plot> plots,
            List<BuildingPlacement> buildings, int layoutVersion) {
        final Set<String> plotIds = new HashSet<>();
        final Set<Plot> planPlots = new HashSet<>();
        for (Plot plot : plots) {
            if (!plotIds.add(plot.id())) {
                throw new IllegalArgumentException("duplicate plot id: " + plot.id());
            }
            planPlots.add(plot);
        }
        final Set<String> assets = new HashSet<>();
        final Map<String, Integer> assetCounts = new HashMap<>();
        final Set<String> plotUse = new HashSet<>();
        final boolean frozenLegacy = FrozenLegacyCityAssetCatalog.supports(layoutVersion);
        for (BuildingPlacement placement : buildings) {
            // The Plot is matched with equals and hashCode, not by id alone.
            if (!planPlots.contains(placement.plot())) {
                throw new IllegalArgumentException("building references a plot outside the plan: "
                        + placement.plot().id());
            }
            if (!plotUse.add(placement.plot().id())) {
                throw new IllegalArgumentException("multiple buildings use plot "
                        + placement.plot().id());
            }
            // In frozen-legacy layouts repeats pass here and are bounded by the count check below.
            if (!assets.add(placement.buildingAssetId()) && !frozenLegacy) {
                throw new IllegalArgumentException("building asset selected more than once: "
                        + placement.buildingAssetId());
            }
            // merge returns the running count; for example, the third use of an asset gives 3,
            // which fails when maximumUses returns 2.
            final int assetCount = assetCounts.merge(
                    placement.buildingAssetId(), 1, Integer::sum);
            if (frozenLegacy
                    && assetCount > FrozenLegacyCityAssetCatalog.maximumUses(
                            placement.buildingAssetId())) {
                throw new IllegalArgumentException("building asset exceeds frozen max_per_settlement: "
                        + placement.buildingAssetId());
            }
            for (GridPos cell : placement.occupiedCells()) {
                if (graph.cells().contains(cell)) {
                    throw new IllegalArgumentException("building lot occupies public-road cell "
                            + cell);
                }
            }
        }
    }
}

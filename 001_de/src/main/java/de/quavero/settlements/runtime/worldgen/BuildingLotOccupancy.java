/*
 * Turns a planned building pose on a one-cell plot into a world origin, property bounds and the
 * grid cells its lot owns, and checks a whole city's placements against those results. resolve
 * places the asset beside its road and projects the property onto the road-profile grid through
 * cellsIntersecting. It then checks authored road connectors against the road graph, removes road
 * cells from the lot, and requires the property to stay out of every public-road corridor it
 * overlaps. validatePlacements runs resolve for each placement in plot-id order, comparing the
 * result with the persisted cells and with earlier accepted properties. Every failed rule is
 * reported by throwing, never by a return value.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;
import de.quavero.settlements.runtime.planner.RoadNetworkPlanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Derives property bounds and lot footprints from a planned building pose. */
public final class BuildingLotOccupancy {
    private BuildingLotOccupancy() {}

    /**
     * Result of resolve: the building origin, its property bounds and the lot cells, with
     * road-graph cells already removed.
     */
    public record Resolved(Geometry.BlockPosition targetOrigin, Geometry.Bounds propertyBounds,
                           Set<GridPos> occupiedCells) {
        public Resolved {
            Objects.requireNonNull(targetOrigin, "targetOrigin");
            Objects.requireNonNull(propertyBounds, "propertyBounds");
            // Copies the cells into a sorted, unmodifiable set, so duplicates collapse and every
            // instance holds its cells in the same order whatever order the caller supplied.
            Set<GridPos> cells = immutableOrdered(Objects.requireNonNull(occupiedCells, "occupiedCells"));
            // resolve already requires the anchor cell to be present, so this rejection matters
            // for other callers that build a Resolved directly.
            if (cells.isEmpty()) {
                throw new IllegalArgumentException("building lot occupancy is empty");
            }
            occupiedCells = cells;
        }
    }

    /**
     * Unpacks the placement's plot, rotation and mirror flag and defers to the full overload.
     */
    public static Resolved resolve(RuntimeBuildingAsset asset,
                                   BuildingPlacement placement,
                                   RoadGraph roadGraph,
                                   RoadModels.RoadProfile profile) {
        Objects.requireNonNull(placement, "placement");
        return resolve(asset, placement.plot(), placement.rotation(), placement.mirror(), roadGraph, profile);
    }

    public static Resolved resolve(RuntimeBuildingAsset asset,
                                   Plot plot,
                                   Geometry.QuarterRotation rotation,
                                   boolean mirrored,
                                   RoadGraph roadGraph,
                                   RoadModels.RoadProfile profile) {
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(plot, "plot");
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(roadGraph, "roadGraph");
        Objects.requireNonNull(profile, "profile");
        // The plot must be exactly one grid cell square: with a 16-block grid a 16x16 plot passes
        // and a 32x16 plot throws.
        if (plot.widthBlocks() != profile.gridCellSize() || plot.depthBlocks() != profile.gridCellSize()) {
            throw new IllegalArgumentException("plot " + plot.id() + " does not use road-profile grid "
                    + profile.gridCellSize());
        }

        int cell = profile.gridCellSize();
        // The plot's grid cell is scaled to block coordinates at y 0, e.g. cell (3, -2) with a
        // 16-block grid gives (48, -32); multiplyExact throws on overflow instead of wrapping.
        Geometry.BlockPosition origin = PlacementGeometry.roadAdjacentBuildingOrigin(
                Math.multiplyExact(plot.cell().x(), cell), 0, Math.multiplyExact(plot.cell().z(), cell),
                cell, asset, plot, rotation, mirrored, profile);
        Geometry.Bounds property = asset.resolvePropertyBounds(origin, rotation, mirrored);
        Set<GridPos> occupied = cellsIntersecting(property, cell);
        // The neighbouring cell in the frontage direction, where the plot expects its road.
        GridPos frontageCell = plot.cell().offset(plot.frontage());
        Set<GridPos> requiredRoadCells = new LinkedHashSet<>();
        // Without authored connectors the frontage cell is the only required road cell and none of
        // the connector checks below run.
        if (!asset.roadConnector().authored()) {
            requiredRoadCells.add(frontageCell);
        } else {
            List<BuildingRoadConnector.Transformed> transformed = asset.resolveRoadConnectors(origin, rotation, mirrored);
            // Transformed connectors are paired with the asset's connector list by index, so both
            // lists must have the same length and order.
            if (transformed.size() != asset.roadConnectors().size()) {
                throw new IllegalStateException("road connector snapshot drifted for " + asset.id());
            }
            for (int index = 0; index < transformed.size(); index++) {
                BuildingRoadConnector connector = asset.roadConnectors().get(index);
                BuildingRoadConnector.Transformed blockers = transformed.get(index);
                if (!connector.allows(rotation)) {
                    throw new IllegalStateException("connector " + blockers.connectorId()
                            + " of " + asset.id() + " disallows rotation " + rotation);
                }
                // A blank required profile accepts any road profile; otherwise it must equal this
                // profile's id.
                if (!blockers.requiredRoadProfile().isBlank()
                        && !blockers.requiredRoadProfile().equals(profile.profileId())) {
                    throw new IllegalStateException("connector " + blockers.connectorId()
                            + " of " + asset.id() + " requires road profile "
                            + blockers.requiredRoadProfile());
                }
                // A north or south side runs along x, so the property width is its frontage; east
                // and west use depth. E.g. a property 12 wide and 9 deep with an EAST connector
                // requiring 10 gives 9 < 10 and throws.
                int propertyFrontageLength = blockers.side() == CardinalDirection.NORTH
                        || blockers.side() == CardinalDirection.SOUTH
                        ? property.dimensions().width() : property.dimensions().depth();
                if (blockers.requiredLotWidth() > propertyFrontageLength) {
                    throw new IllegalStateException("connector " + blockers.connectorId()
                            + " of " + asset.id() + " requires frontage width "
                            + blockers.requiredLotWidth() + " but transformed property provides "
                            + propertyFrontageLength);
                }
                GridPos connectorCell = RoadNetworkPlanner.roadCellForConnector(
                        roadGraph, blockers.position(), blockers.side(), profile).orElseThrow(
                        () -> new IllegalStateException("connector " + blockers.connectorId()
                                + " of " + asset.id() + " has no aligned public-road corridor"));
                // The first connector is the primary one: it must land on the frontage cell and
                // face the plot's frontage side, while later connectors may reach other road
                // cells.
                if (index == 0 && (!connectorCell.equals(frontageCell)
                        || blockers.side() != plot.frontage())) {
                    throw new IllegalStateException("primary connector " + blockers.connectorId()
                            + " of " + asset.id() + " does not resolve to plot frontage " + plot.id());
                }
                requiredRoadCells.add(connectorCell);
            }
        }
        // Copies occupied so the original set keeps its road cells for the corridor check below,
        // while the lot drops them.
        LinkedHashSet<GridPos> ownedLot = new LinkedHashSet<>(occupied);
        ownedLot.removeAll(roadGraph.cells());
        Set<GridPos> lot = immutableOrdered(ownedLot);
        // The anchor fails when the property does not cover the plot cell or that cell is itself a
        // road cell.
        if (!lot.contains(plot.cell())) {
            throw new IllegalStateException("property of " + asset.id()
                    + " does not occupy its road-facing anchor " + plot.cell()
                    + "; property=" + property);
        }
        // Uses the full occupied set, because only road cells have entries in the connection map
        // and those were just removed from the lot.
        requireClearOfRoadCorridors(asset.id(), property, occupied, roadGraph, profile);
        return new Resolved(origin, property, lot);
    }

    /**
     * Defaults to layout version 8, the one version accepted without the frozen legacy catalog.
     */
    public static void validatePlacements(List<BuildingPlacement> placements,
                                          List<RuntimeBuildingAsset> assets,
                                          RoadGraph roadGraph,
                                          RoadModels.RoadProfile profile) {
        validatePlacements(placements, assets, roadGraph, profile, 8);
    }

    /**
     * Validates the exact pinned assets and placements for one materialized city.
     *
     * <p>Frozen legacy layouts use the locked legacy planner projection,
     * which allows one asset id to be selected repeatedly.
     */
    public static void validatePlacements(List<BuildingPlacement> placements,
                                          List<RuntimeBuildingAsset> assets,
                                          RoadGraph roadGraph,
                                          RoadModels.RoadProfile profile,
                                          int layoutVersion) {
        Objects.requireNonNull(placements, "placements");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(roadGraph, "roadGraph");
        Objects.requireNonNull(profile, "profile");
        // Accepts version 8 or any version the legacy catalog supports; legacy versions also
        // require the asset list to match that catalog's planner projection.
        boolean frozenLegacy = FrozenLegacyCityAssetCatalog.supports(layoutVersion);
        if (layoutVersion != 8 && !frozenLegacy) {
            throw new IllegalArgumentException("unsupported materialized layout version " + layoutVersion);
        }
        if (frozenLegacy) {
            FrozenLegacyCityAssetCatalog.requirePlannerProjection(assets);
        }
        // Asset ids must be unique so each placement resolves to exactly one asset.
        Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            if (assetsById.put(asset.id(), asset) != null) {
                throw new IllegalArgumentException("duplicate building planner asset " + asset.id());
            }
        }
        Set<String> usedAssets = new HashSet<>();
        Map<String, Integer> assetCounts = new HashMap<>();
        Set<String> occupiedPlots = new HashSet<>();
        List<AcceptedProperty> acceptedProperties = new ArrayList<>(placements.size());
        // Sorting by plot id fixes the check order, so the same input always reports the same
        // first error regardless of list order.
        for (BuildingPlacement placement : placements.stream()
                .sorted(Comparator.comparing(placementCandidate -> placementCandidate.plot().id()))
                .toList()) {
            // The id is recorded in both modes, but only non-legacy layouts reject a repeat; the
            // per-settlement cap below still applies to legacy layouts.
            if (!usedAssets.add(placement.buildingAssetId()) && !frozenLegacy) {
                throw new IllegalStateException("building asset selected more than once: "
                        + placement.buildingAssetId());
            }
            if (!occupiedPlots.add(placement.plot().id())) {
                throw new IllegalStateException("multiple buildings use plot " + placement.plot().id());
            }
            RuntimeBuildingAsset asset = assetsById.get(placement.buildingAssetId());
            if (asset == null) {
                throw new IllegalStateException("missing building planner asset "
                        + placement.buildingAssetId());
            }
            // merge returns the running count: with maxPerSettlement 2, the third placement of an
            // asset gives 3 > 2 and throws.
            int assetCount = assetCounts.merge(asset.id(), 1, Integer::sum);
            if (assetCount > asset.maxPerSettlement()) {
                throw new IllegalStateException("building asset exceeds max_per_settlement: "
                        + asset.id() + " " + assetCount + "/" + asset.maxPerSettlement());
            }
            Resolved resolved = resolve(asset, placement, roadGraph, profile);
            // The recomputed lot must match the persisted cells exactly; Set equality compares
            // contents, not order.
            if (!resolved.occupiedCells().equals(placement.occupiedCells())) {
                throw new IllegalStateException("persisted occupied cells drifted for plot "
                        + placement.plot().id() + ": " + placement.occupiedCells()
                        + " != " + resolved.occupiedCells());
            }
            // Each new property is tested against every earlier accepted one; bounds that only
            // share an edge block still count as intersecting.
            for (AcceptedProperty accepted : acceptedProperties) {
                if (horizontalIntersects(accepted.bounds(), resolved.propertyBounds())) {
                    throw new IllegalStateException("property of plot " + placement.plot().id()
                            + " intersects property of plot " + accepted.plotId());
                }
            }
            acceptedProperties.add(new AcceptedProperty(placement.plot().id(), resolved.propertyBounds()));
        }
    }

    /**
     * Returns every grid cell the inclusive bounds touch. floorDiv rounds toward negative
     * infinity, so with a 16-block grid x from -3 to 20 covers cells -1 through 1, three columns.
     */
    public static Set<GridPos> cellsIntersecting(Geometry.Bounds bounds, int cellSizeBlocks) {
        Objects.requireNonNull(bounds, "bounds");
        if (cellSizeBlocks <= 0) {
            throw new IllegalArgumentException("grid cell size must be positive");
        }
        int minimumX = Math.floorDiv(bounds.min().x(), cellSizeBlocks);
        int maximumX = Math.floorDiv(bounds.max().x(), cellSizeBlocks);
        int minimumZ = Math.floorDiv(bounds.min().z(), cellSizeBlocks);
        int maximumZ = Math.floorDiv(bounds.max().z(), cellSizeBlocks);
        // The count is computed in long with multiplyExact so huge bounds cannot overflow before
        // the 16,384-cell cap is checked, and the cap throws before any list is allocated.
        long cells = Math.multiplyExact((long) maximumX - minimumX + 1L,
                (long) maximumZ - minimumZ + 1L);
        if (cells > 16_384L) {
            throw new IllegalArgumentException("building property occupies too many grid cells: " + cells);
        }
        List<GridPos> result = new ArrayList<>((int) cells);
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                result.add(new GridPos(x, z));
            }
        }
        return immutableOrdered(result);
    }

    /**
     * Packs a cell into one long: x fills the upper 32 bits and z's bits the lower 32. The mask
     * stops a negative z from sign-extending over x, e.g. x 1, z -1 gives 0x00000001FFFFFFFF, so
     * distinct cells give distinct keys.
     */
    public static long cellKey(GridPos cell) {
        Objects.requireNonNull(cell, "cell");
        return ((long) cell.x() << 32) ^ (cell.z() & 0xFFFF_FFFFL);
    }

    /**
     * For each occupied cell that is a road node, builds the blocked corridor rectangles from its
     * connections and throws if the property overlaps any of them.
     */
    private static void requireClearOfRoadCorridors(String buildingAssetId,
                                                    Geometry.Bounds property,
                                                    Set<GridPos> occupied,
                                                    RoadGraph roadGraph,
                                                    RoadModels.RoadProfile profile) {
        int cell = profile.gridCellSize();
        int corridorWidth = Math.addExact(profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        // The corridor is centred in the cell: with a 16-block cell, road 5 and sidewalks 1 and 1,
        // width is 7, start 4 and end 10. Integer division leaves any odd spare block on the high
        // side.
        int corridorStart = (cell - corridorWidth) / 2;
        int corridorEnd = corridorStart + corridorWidth - 1;
        for (GridPos roadCell : occupied) {
            // Cells with no entry in the connection map are not road nodes and impose no corridor.
            Set<CardinalDirection> connections = roadGraph.connections().get(roadCell);
            if (connections == null) {
                continue;
            }
            int cellX = Math.multiplyExact(roadCell.x(), cell);
            int cellZ = Math.multiplyExact(roadCell.z(), cell);
            // A road node without connections blocks only the centred square.
            if (connections.isEmpty()) {
                requireNoIntersection(buildingAssetId, property, roadCell,
                        cellX + corridorStart, cellZ + corridorStart,
                        cellX + corridorEnd, cellZ + corridorEnd);
                continue;
            }
            // Each connection adds an arm that spans the centre square and runs to the cell edge
            // on that side: NORTH to the minimum z edge, SOUTH to the maximum z, EAST to the
            // maximum x and WEST to the minimum x.
            for (CardinalDirection direction : connections) {
                switch (direction) {
                    case NORTH -> requireNoIntersection(buildingAssetId, property, roadCell,
                            cellX + corridorStart, cellZ,
                            cellX + corridorEnd, cellZ + corridorEnd);
                    case SOUTH -> requireNoIntersection(buildingAssetId, property, roadCell,
                            cellX + corridorStart, cellZ + corridorStart,
                            cellX + corridorEnd, cellZ + cell - 1);
                    case EAST -> requireNoIntersection(buildingAssetId, property, roadCell,
                            cellX + corridorStart, cellZ + corridorStart,
                            cellX + cell - 1, cellZ + corridorEnd);
                    case WEST -> requireNoIntersection(buildingAssetId, property, roadCell,
                            cellX, cellZ + corridorStart,
                            cellX + corridorEnd, cellZ + corridorEnd);
                }
            }
        }
    }

    /**
     * Inclusive overlap test between the property's x/z extent and the corridor rectangle; y is
     * ignored.
     */
    private static void requireNoIntersection(String buildingAssetId,
                                              Geometry.Bounds property,
                                              GridPos roadCell,
                                              int minimumX,
                                              int minimumZ,
                                              int maximumX,
                                              int maximumZ) {
        if (property.max().x() >= minimumX && maximumX >= property.min().x()
                && property.max().z() >= minimumZ && maximumZ >= property.min().z()) {
            throw new IllegalStateException("property of " + buildingAssetId
                    + " intersects public-road corridor at " + roadCell);
        }
    }

    /**
     * The same inclusive x/z test for two bounds, so properties sharing a boundary block
     * intersect.
     */
    private static boolean horizontalIntersects(Geometry.Bounds left, Geometry.Bounds right) {
        return left.max().x() >= right.min().x()
                && right.max().x() >= left.min().x()
                && left.max().z() >= right.min().z()
                && right.max().z() >= left.min().z();
    }

    /**
     * Sorts by GridPos natural order before inserting into a LinkedHashSet, so iteration follows
     * that order and duplicates collapse; the result is wrapped unmodifiable.
     */
    private static Set<GridPos> immutableOrdered(Iterable<GridPos> cells) {
        List<GridPos> ordered = new ArrayList<>();
        cells.forEach(ordered::add);
        ordered.sort(GridPos::compareTo);
        return Collections.unmodifiableSet(new LinkedHashSet<>(ordered));
    }

    /**
     * The plot id is kept only to name the conflicting plot in the error message.
     */
    private record AcceptedProperty(String plotId, Geometry.Bounds bounds) {}
}

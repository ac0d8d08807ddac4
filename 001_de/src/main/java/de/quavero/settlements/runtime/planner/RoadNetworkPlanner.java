/*
 * Turns a candidate road graph and placed buildings into a RoadNetworkPlan. plan works on a
 * mutable copy of the graph: it drops one-sided links and resolves every building connector to its
 * corridor block. It then keeps the component serving those connectors, cuts loops until two dead
 * ends exist and picks entrance and exit. Connectors are re-resolved on the frozen result,
 * optionally after pruning unused dead ends, and segments are built from the final accesses. The
 * helpers edit the shared working map in place, while freeze takes immutable snapshots.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingPlacementLayout;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves a candidate road graph into the explicit road network of one settlement: it picks the
 * official entrance and the trade-route exit among the dead ends, keeps only the public roads the
 * buildings and both outbound ends need, runs the MAIN street between entrance and exit and emits
 * one public segment per resolved edge and one access segment per building road connector. The
 * result is what RoadNetworkAudit checks.
 */
public final class RoadNetworkPlanner {
    /**
     * Separate salts give the entrance and exit draws independent streams from the same seed.
     */
    private static final long ENTRANCE_SALT = 0x454e5452414e4345L;
    private static final long EXIT_SALT = 0x54524144455f4558L;

    public PlanningResult plan(
            long seed,
            RoadGraph candidateGraph,
            List<BuildingPlacement> buildings,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile) {
        // The public entry point always prunes.
        return plan(seed, candidateGraph, buildings, assets, profile, true);
    }

    /**
     * With prune false every candidate cell of the chosen component stays public road, so a
     * generated skeleton keeps its exact cell count; only loops without dead ends are opened.
     */
    PlanningResult plan(
            long seed,
            RoadGraph candidateGraph,
            List<BuildingPlacement> buildings,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile profile,
            boolean prune) {
        Objects.requireNonNull(candidateGraph, "candidateGraph");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(profile, "profile");
        if (candidateGraph.cells().isEmpty()) {
            throw new IllegalArgumentException("road network needs at least one candidate road cell");
        }
        // Cell size is a divisor in corridorHit and both sizes shape every corridor, so zero or
        // negative values are rejected up front.
        if (profile.gridCellSize() <= 0 || profile.roadWidth() <= 0) {
            throw new IllegalArgumentException("road profile " + profile.profileId()
                    + " needs a positive grid cell size and road width");
        }
        Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            // Asset ids must be unique so each building's buildingAssetId resolves to exactly one
            // asset.
            if (assetsById.put(asset.id(), asset) != null) {
                throw new IllegalArgumentException("duplicate building planner asset " + asset.id());
            }
        }
        // Retreats are keyed by plot id; plots without an entry count as retreat 0 in
        // resolveAccesses.
        Map<String, Integer> retreats = BuildingPlacementLayout.frontageRetreats(buildings, assets, profile);

        Map<GridPos, EnumSet<CardinalDirection>> working = mutableCopy(candidateGraph);
        // One-sided links are removed before anything reads degrees or follows links.
        restrictEdges(working);
        // Accesses are resolved against the whole candidate first; the component that serves them
        // becomes the public network.
        List<PlannedAccess> candidateAccesses = resolveAccesses(
                freeze(working), buildings, assetsById, retreats, profile);
        Set<GridPos> component = servingComponent(working, candidateAccesses);
        // After dropping the other components, restrictEdges is rerun so every remaining link
        // again points to a kept cell that links back.
        working.keySet().retainAll(component);
        restrictEdges(working);
        // Opening loops before choosing endpoints guarantees at least two dead ends for a distinct
        // entrance and exit.
        openLoops(working);
        Endpoints endpoints = chooseEndpoints(seed, working);

        RoadGraph resolved = freeze(working);
        // Cutting loop edges removes corridor arms, which can change which block or cell a
        // connector hits, so accesses are resolved again on the final graph.
        List<PlannedAccess> accesses = resolveAccesses(resolved, buildings, assetsById, retreats, profile);
        if (prune) {
            Set<GridPos> required = new HashSet<>();
            required.add(endpoints.entrance());
            if (endpoints.exit() != null) {
                required.add(endpoints.exit());
            }
            for (PlannedAccess access : accesses) {
                required.add(access.roadCell());
            }
            Map<GridPos, EnumSet<CardinalDirection>> pruned = mutableCopy(resolved);
            // Entrance, exit and every access road cell are required, so pruning only peels
            // dead-end branches nobody uses.
            pruneLeaves(pruned, required);
            RoadGraph prunedGraph = freeze(pruned);
            // Pruning removes corridor arms toward dropped cells. If that moves or loses any
            // connector's road, the unpruned component is kept.
            try {
                // resolveAccesses throws IllegalStateException when a connector no longer finds a
                // corridor; that case and any moved hit fall back to the unpruned graph.
                List<PlannedAccess> prunedAccesses = resolveAccesses(
                        prunedGraph, buildings, assetsById, retreats, profile);
                if (sameRoads(accesses, prunedAccesses)) {
                    resolved = prunedGraph;
                    accesses = prunedAccesses;
                }
            } catch (IllegalStateException ignored) {
                // keep the unpruned component
            }
        }

        Map<GridPos, RoadNetworkPlan.RoadClass> classes = new LinkedHashMap<>();
        // A single-cell network has no exit, so MAIN is just that cell; otherwise MAIN is the
        // breadth-first path from entrance to exit.
        Set<GridPos> main = endpoints.exit() == null
                ? Set.of(endpoints.entrance())
                : new LinkedHashSet<>(shortestPath(resolved, endpoints.entrance(), endpoints.exit()));
        for (GridPos cell : resolved.cells()) {
            classes.put(cell, main.contains(cell)
                    ? RoadNetworkPlan.RoadClass.MAIN : RoadNetworkPlan.RoadClass.SECONDARY);
        }
        Map<GridPos, RoadNetworkPlan.EndpointRole> roles = new LinkedHashMap<>();
        roles.put(endpoints.entrance(), RoadNetworkPlan.EndpointRole.CITY_ENTRANCE);
        if (endpoints.exit() != null) {
            roles.put(endpoints.exit(), RoadNetworkPlan.EndpointRole.TRADE_ROUTE_EXIT);
        }
        for (Map.Entry<GridPos, Set<CardinalDirection>> entry : resolved.connections().entrySet()) {
            // Every other cell of degree one or less becomes a turnaround; putIfAbsent keeps the
            // entrance and exit roles.
            if (entry.getValue().size() <= 1) {
                roles.putIfAbsent(entry.getKey(), RoadNetworkPlan.EndpointRole.TURNAROUND);
            }
        }
        Set<CardinalDirection> entranceLinks = resolved.connections().get(endpoints.entrance());
        // The entrance is a dead end, so its one link points into the network and its opposite
        // points away; for example links {EAST} give WEST. A lone cell without links defaults to
        // NORTH.
        CardinalDirection outward = entranceLinks.isEmpty()
                ? CardinalDirection.NORTH : entranceLinks.iterator().next().opposite();

        List<RoadNetworkPlan.PublicSegment> publicSegments = RoadNetworkPlan.publicSegments(
                resolved, classes, profile.gridCellSize(), profile.roadWidth(), profile.surfaceY());
        List<RoadNetworkPlan.AccessSegment> accessSegments = new ArrayList<>(accesses.size());
        for (int index = 0; index < accesses.size(); index++) {
            // Ids follow the order of accesses, building by building and connector by connector,
            // as access_00000, access_00001 and so on; Locale.ROOT keeps the digits ASCII.
            accessSegments.add(accesses.get(index).toSegment(
                    "access_" + String.format(Locale.ROOT, "%05d", index)));
        }
        int corridorWidth = corridorWidth(profile);
        // A non-positive profile connector width falls back to the road width.
        int inheritedConnectorWidth = profile.connectorWidth() > 0
                ? profile.connectorWidth() : profile.roadWidth();
        RoadNetworkPlan network = new RoadNetworkPlan(endpoints.entrance(), outward, classes, roles,
                publicSegments, accessSegments, profile.roadWidth(),
                Math.max(profile.roadWidth(), corridorWidth), inheritedConnectorWidth);
        return new PlanningResult(resolved, network);
    }

    /**
     * The public-road cell an authored connector opens onto: the first road corridor block met
     * when walking from the connector along its side, at most two grid cells far.
     */
    public static Optional<GridPos> roadCellForConnector(
            RoadGraph graph,
            Geometry.BlockPosition connector,
            CardinalDirection side,
            RoadModels.RoadProfile profile) {
        // Drops the block coordinates of the hit and keeps only the road cell.
        return corridorHit(graph, connector, side, profile).map(CorridorHit::cell);
    }

    /**
     * The occupied lot cell a connector leaves from: the cell behind the road cell, seen from the
     * connector side, when the building owns it; otherwise the owned cell nearest to the road.
     */
    public static GridPos lotCellForConnector(
            BuildingPlacement building, GridPos roadCell, CardinalDirection side) {
        Objects.requireNonNull(building, "building");
        Objects.requireNonNull(roadCell, "roadCell");
        Objects.requireNonNull(side, "side");
        // For roadCell (5, 3) reached through side EAST, the cell behind is (4, 3).
        GridPos behind = roadCell.offset(side.opposite());
        if (building.occupiedCells().contains(behind)) {
            return behind;
        }
        // Otherwise the owned cell with the smallest Manhattan distance to the road cell wins,
        // ties by GridPos natural order; a building with no occupied cells throws
        // NoSuchElementException here.
        return building.occupiedCells().stream()
                .min(Comparator.comparingLong((GridPos cell) -> (long) Math.abs(cell.x() - roadCell.x())
                                + Math.abs(cell.z() - roadCell.z()))
                        .thenComparing(Comparator.naturalOrder()))
                .orElseThrow();
    }

    private static Optional<CorridorHit> corridorHit(
            RoadGraph graph,
            Geometry.BlockPosition connector,
            CardinalDirection side,
            RoadModels.RoadProfile profile) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(connector, "connector");
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(profile, "profile");
        int cellSize = profile.gridCellSize();
        // With cell size 16 the walk checks 33 blocks, step 0 being the connector block itself;
        // the exact-arithmetic calls throw ArithmeticException on overflow.
        int maximumSteps = Math.multiplyExact(cellSize, 2);
        for (int step = 0; step <= maximumSteps; step++) {
            int x = Math.addExact(connector.x(), Math.multiplyExact(side.stepX(), step));
            int z = Math.addExact(connector.z(), Math.multiplyExact(side.stepZ(), step));
            // floorDiv maps negative block coordinates to the correct cell, so block -1 lies in
            // cell -1, not 0.
            GridPos cell = new GridPos(Math.floorDiv(x, cellSize), Math.floorDiv(z, cellSize));
            Set<CardinalDirection> links = graph.connections().get(cell);
            if (links != null && inCorridor(cell, links, x, z, profile)) {
                return Optional.of(new CorridorHit(cell, x, z));
            }
        }
        return Optional.empty();
    }

    /**
     * The corridor of a road cell is the road and both sidewalks centred in the cell, plus one arm
     * out to each cell edge it connects through; the same shape lots must keep clear of.
     */
    private static boolean inCorridor(GridPos cell, Set<CardinalDirection> links, int x, int z,
            RoadModels.RoadProfile profile) {
        int size = profile.gridCellSize();
        int localX = x - cell.x() * size;
        int localZ = z - cell.z() * size;
        // With cell size 16 and corridor width 6, start is 5 and end 10, so the central square
        // spans local blocks 5 to 10 on both axes; with an odd leftover the extra block goes to
        // the high side.
        int start = (size - corridorWidth(profile)) / 2;
        int end = start + corridorWidth(profile) - 1;
        boolean bandX = localX >= start && localX <= end;
        boolean bandZ = localZ >= start && localZ <= end;
        if (bandX && bandZ) {
            return true;
        }
        for (CardinalDirection link : links) {
            boolean arm = switch (link) {
                // Each arm keeps the band and extends it from the square to one cell edge, such as
                // localZ 0 up to end for NORTH.
                case NORTH -> bandX && localZ <= end;
                case SOUTH -> bandX && localZ >= start;
                case WEST -> bandZ && localX <= end;
                case EAST -> bandZ && localX >= start;
            };
            if (arm) {
                return true;
            }
        }
        return false;
    }

    private static int corridorWidth(RoadModels.RoadProfile profile) {
        // Road width plus both sidewalks; this is the band width inCorridor tests against.
        return Math.addExact(profile.roadWidth(),
                Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
    }

    private static List<PlannedAccess> resolveAccesses(
            RoadGraph graph,
            List<BuildingPlacement> buildings,
            Map<String, RuntimeBuildingAsset> assetsById,
            Map<String, Integer> retreats,
            RoadModels.RoadProfile profile) {
        List<PlannedAccess> result = new ArrayList<>();
        for (BuildingPlacement building : buildings) {
            RuntimeBuildingAsset asset = assetsById.get(building.buildingAssetId());
            if (asset == null) {
                // This IllegalStateException and the one for a connector without corridor are what
                // plan's pruning fallback catches.
                throw new IllegalStateException("missing building planner asset " + building.buildingAssetId());
            }
            Set<RoadNetworkPlan.TerminalRole> roles = terminalRoles(asset);
            // Accesses are appended building by building and connector by connector, and sameRoads
            // compares the lists position by position, so this order must stay stable.
            for (int index = 0; index < asset.roadConnectors().size(); index++) {
                ExpectedConnector expected = expectedConnector(building, asset, index, profile,
                        retreats.getOrDefault(building.plot().id(), 0));
                RoadNetworkPlan.BlockPoint point = expected.point();
                CorridorHit hit = corridorHit(graph,
                        new Geometry.BlockPosition(point.x(), point.y(), point.z()),
                        expected.side(), profile)
                        .orElseThrow(() -> new IllegalStateException("connector '" + expected.connectorId()
                                + "' of " + asset.id() + " on plot " + building.plot().id()
                                + " has no aligned public-road corridor"));
                result.add(new PlannedAccess(building, expected, hit,
                        lotCellForConnector(building, hit.cell(), expected.side()),
                        roles, profile.surfaceY()));
            }
        }
        return result;
    }

    /**
     * Every access serves its building; public buildings (trader, medical, landmark) also serve
     * the settlement, and the asset's anchors add trader, rally and mission terminals.
     */
    private static Set<RoadNetworkPlan.TerminalRole> terminalRoles(RuntimeBuildingAsset asset) {
        // An EnumSet keeps the roles in enum order whatever order they are added in.
        EnumSet<RoadNetworkPlan.TerminalRole> roles = EnumSet.of(RoadNetworkPlan.TerminalRole.BUILDING);
        if (asset.hasTraderAnchor()) {
            roles.add(RoadNetworkPlan.TerminalRole.TRADER);
        }
        if (asset.hasRallyAnchor()) {
            roles.add(RoadNetworkPlan.TerminalRole.RALLY_POINT);
        }
        if (asset.missionCapable()) {
            roles.add(RoadNetworkPlan.TerminalRole.MISSION_POI);
        }
        if (asset.category() == BuildingCategory.TRADER || asset.category() == BuildingCategory.MEDICAL
                || asset.category() == BuildingCategory.LANDMARK) {
            roles.add(RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING);
        }
        return roles;
    }

    /** The connector as the audit derives it: authored connectors transformed, else the frontage middle. */
    private static ExpectedConnector expectedConnector(
            BuildingPlacement building,
            RuntimeBuildingAsset asset,
            int accessIndex,
            RoadModels.RoadProfile profile,
            int frontageRetreat) {
        // The building origin is computed from the plot cell's block corner at y 0 and then
        // shifted by the retreat along the plot frontage.
        Geometry.BlockPosition origin = BuildingPlacementLayout.retreat(
                PlacementGeometry.roadAdjacentBuildingOrigin(
                        Math.multiplyExact(building.plot().cell().x(), profile.gridCellSize()),
                        0,
                        Math.multiplyExact(building.plot().cell().z(), profile.gridCellSize()),
                        profile.gridCellSize(), asset, building, profile),
                building.plot().frontage(),
                frontageRetreat);
        BuildingRoadConnector authored = asset.roadConnectors().get(accessIndex);
        if (authored.authored()) {
            BuildingRoadConnector.Transformed transformed = authored.transformAround(
                    asset.origin(), origin, building.rotation(), building.mirror());
            String category = normalizeCategory(transformed.connectionCategory());
            return new ExpectedConnector(transformed.connectorId(),
                    new RoadNetworkPlan.BlockPoint(transformed.position().x(),
                            transformed.roadSurfaceY(), transformed.position().z()),
                    transformed.side(),
                    effectiveWidth(category, transformed.connectorWidth(), profile.connectorWidth()),
                    category);
        }
        // Without an authored connector the point is the middle of the property bounds on the
        // frontage side at the profile surface height; bounds x 10 to 19 give x 14, since the
        // division rounds toward the minimum.
        Geometry.Bounds bounds = asset.resolvePropertyBounds(origin, building.rotation(), building.mirror());
        CardinalDirection side = building.plot().frontage();
        int sideX = bounds.min().x() + (bounds.max().x() - bounds.min().x()) / 2;
        int sideZ = bounds.min().z() + (bounds.max().z() - bounds.min().z()) / 2;
        switch (side) {
            case NORTH -> sideZ = bounds.min().z();
            case EAST -> sideX = bounds.max().x();
            case SOUTH -> sideZ = bounds.max().z();
            case WEST -> sideX = bounds.min().x();
        }
        String category = normalizeCategory(authored.connectionCategory());
        // Unauthored connectors get an empty connector id.
        return new ExpectedConnector("",
                new RoadNetworkPlan.BlockPoint(sideX, profile.surfaceY(), sideZ),
                side,
                effectiveWidth(category, authored.connectorWidth(), profile.connectorWidth()),
                category);
    }

    private static String normalizeCategory(String category) {
        // Null or blank means roadway; other values are trimmed and lower-cased, so " Path "
        // becomes path.
        return category == null || category.isBlank()
                ? "roadway" : category.strip().toLowerCase(Locale.ROOT);
    }

    /** Paths keep their explicit width of 1 or 2, sidewalks 2..4, roadways authored or default. */
    private static int effectiveWidth(String category, int authoredWidth, int defaultWidth) {
        // Only sidewalks and roadways fall back to the profile default when the authored width is
        // not positive; paths ignore it.
        int effective = authoredWidth > 0 ? authoredWidth : defaultWidth;
        return switch (category) {
            case "path" -> {
                if (authoredWidth < 1 || authoredWidth > 2) {
                    throw new IllegalArgumentException(
                            "path connector width must be explicitly 1 or 2, not " + authoredWidth);
                }
                yield authoredWidth;
            }
            // Sidewalk widths are clamped into 2..4: 6 becomes 4, and 0 with default 0 becomes 2.
            case "sidewalk" -> Math.max(2, Math.min(4, effective));
            case "roadway" -> {
                if (effective <= 0) {
                    throw new IllegalArgumentException("roadway connector needs a positive width");
                }
                yield effective;
            }
            // This IllegalArgumentException is not caught by plan's pruning fallback.
            default -> throw new IllegalArgumentException("unsupported connection category " + category);
        };
    }

    /**
     * A loop without any dead end has no cell an entrance could use; one edge at a time is cut,
     * always at the lowest cell of degree two whose edge is not a bridge, until two dead ends
     * exist.
     */
    private static void openLoops(Map<GridPos, EnumSet<CardinalDirection>> graph) {
        // A single cell can never have two dead ends, so it is left alone.
        if (graph.size() < 2) {
            return;
        }
        while (leaves(graph).size() < 2) {
            boolean cut = false;
            // Cells are scanned in sorted order and only cells of degree exactly two are cut,
            // which makes the cut independent of map order.
            for (GridPos cell : graph.keySet().stream().sorted().toList()) {
                EnumSet<CardinalDirection> links = graph.get(cell);
                if (links.size() != 2) {
                    continue;
                }
                // The links are copied because the set is edited while looping. An edge is removed
                // and kept only if the far cell is still reachable, meaning it lay on a cycle;
                // otherwise it is restored. For a four-cell square, one cut at the lowest cell
                // leaves two dead ends and ends the loop.
                for (CardinalDirection direction : List.copyOf(links)) {
                    GridPos other = cell.offset(direction);
                    links.remove(direction);
                    graph.get(other).remove(direction.opposite());
                    if (reachable(graph, cell).contains(other)) {
                        cut = true;
                        break;
                    }
                    links.add(direction);
                    graph.get(other).add(direction.opposite());
                }
                if (cut) {
                    break;
                }
            }
            if (!cut) {
                // Reached when no degree-two cell has an edge on a cycle, so no further edge can
                // be cut to create a dead end.
                throw new IllegalStateException("road graph has no dead end for a city entrance");
            }
        }
    }

    /** Drops one-sided links and links into cells outside the graph. */
    private static void restrictEdges(Map<GridPos, EnumSet<CardinalDirection>> graph) {
        // If A links EAST to B but B does not link WEST back, A's link is dropped; links into
        // missing cells are dropped too.
        graph.forEach((cell, links) -> links.removeIf(direction -> {
            EnumSet<CardinalDirection> back = graph.get(cell.offset(direction));
            return back == null || !back.contains(direction.opposite());
        }));
    }

    /** The connected component holding most access roads; ties go to the one with the lowest cell. */
    private static Set<GridPos> servingComponent(
            Map<GridPos, EnumSet<CardinalDirection>> graph, List<PlannedAccess> accesses) {
        Set<GridPos> remaining = new HashSet<>(graph.keySet());
        Set<GridPos> best = null;
        long bestCount = -1L;
        // Walking cells in sorted order reaches each component first through its lowest cell, and
        // the strict comparison keeps the earlier component on equal counts.
        for (GridPos cell : graph.keySet().stream().sorted().toList()) {
            if (!remaining.contains(cell)) {
                continue;
            }
            Set<GridPos> component = reachable(graph, cell);
            remaining.removeAll(component);
            long count = accesses.stream().filter(access -> component.contains(access.roadCell())).count();
            // With no accesses every count is 0, which beats -1, so the first component is chosen.
            if (count > bestCount) {
                best = component;
                bestCount = count;
            }
        }
        Set<GridPos> chosen = best;
        // Any access outside the chosen component makes the whole plan fail; plan does not catch
        // this.
        for (PlannedAccess access : accesses) {
            if (!chosen.contains(access.roadCell())) {
                throw new IllegalStateException("building plots " + access.building().plot().id()
                        + " and others are served by disconnected road components");
            }
        }
        return chosen;
    }

    /**
     * The entrance is a seeded pick among the dead ends; the exit is the dead end farthest from
     * it, a seeded pick among equally far ones, so MAIN runs across the settlement.
     */
    private static Endpoints chooseEndpoints(long seed, Map<GridPos, EnumSet<CardinalDirection>> graph) {
        List<GridPos> leaves = leaves(graph);
        if (graph.size() == 1) {
            return new Endpoints(graph.keySet().iterator().next(), null);
        }
        // leaves is sorted, so the same seed always picks the same cell.
        GridPos entrance = leaves.get(new DeterministicRandom(
                DeterministicRandom.derive(seed, ENTRANCE_SALT)).nextInt(leaves.size()));
        Map<GridPos, Integer> distances = distances(graph, entrance);
        // Only the other dead ends are candidates; with leaves at distances 3, 7 and 7 both at 7
        // remain, and one of them is drawn.
        int farthest = leaves.stream().filter(leaf -> !leaf.equals(entrance))
                .mapToInt(leaf -> distances.getOrDefault(leaf, -1)).max().orElseThrow();
        List<GridPos> exits = leaves.stream()
                .filter(leaf -> !leaf.equals(entrance) && distances.getOrDefault(leaf, -1) == farthest)
                .toList();
        // The exit seed mixes in the entrance cell, so a different entrance gives an independent
        // exit draw.
        GridPos exit = exits.get(new DeterministicRandom(
                DeterministicRandom.forCell(seed, entrance, EXIT_SALT)).nextInt(exits.size()));
        return new Endpoints(entrance, exit);
    }

    private static void pruneLeaves(Map<GridPos, EnumSet<CardinalDirection>> graph, Set<GridPos> required) {
        boolean changed = true;
        while (changed) {
            changed = false;
            // Each pass removes the dead ends found at its start; cells that become dead ends by
            // this are handled in the next pass until nothing changes.
            for (GridPos leaf : leaves(graph)) {
                // The size guard keeps at least one cell, for example when two unrequired
                // neighbours are both dead ends in the same pass.
                if (required.contains(leaf) || graph.size() <= 1) {
                    continue;
                }
                for (CardinalDirection direction : graph.remove(leaf)) {
                    EnumSet<CardinalDirection> back = graph.get(leaf.offset(direction));
                    if (back != null) {
                        back.remove(direction.opposite());
                    }
                }
                changed = true;
            }
        }
    }

    private static boolean sameRoads(List<PlannedAccess> left, List<PlannedAccess> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int index = 0; index < left.size(); index++) {
            // Both the road cell and the exact hit block must match, since CorridorHit is a record
            // compared by all its fields.
            if (!left.get(index).roadCell().equals(right.get(index).roadCell())
                    || !left.get(index).hit().equals(right.get(index).hit())) {
                return false;
            }
        }
        return true;
    }

    /** Breadth-first, neighbours in direction order, so the path is shortest and deterministic. */
    private static List<GridPos> shortestPath(RoadGraph graph, GridPos from, GridPos to) {
        Map<GridPos, GridPos> previous = new HashMap<>();
        ArrayDeque<GridPos> open = new ArrayDeque<>();
        // from maps to itself, so putIfAbsent never re-queues it and the walk back stops there.
        previous.put(from, from);
        open.add(from);
        while (!open.isEmpty()) {
            GridPos current = open.removeFirst();
            if (current.equals(to)) {
                break;
            }
            for (CardinalDirection direction : graph.connections().getOrDefault(current, Set.of())) {
                GridPos next = current.offset(direction);
                if (graph.connections().containsKey(next) && previous.putIfAbsent(next, current) == null) {
                    open.addLast(next);
                }
            }
        }
        if (!previous.containsKey(to)) {
            throw new IllegalStateException("no public road joins entrance " + from + " and exit " + to);
        }
        List<GridPos> path = new ArrayList<>();
        for (GridPos cell = to; !cell.equals(from); cell = previous.get(cell)) {
            path.add(cell);
        }
        path.add(from);
        Collections.reverse(path);
        return path;
    }

    private static Map<GridPos, Integer> distances(Map<GridPos, EnumSet<CardinalDirection>> graph, GridPos start) {
        Map<GridPos, Integer> distances = new HashMap<>();
        ArrayDeque<GridPos> open = new ArrayDeque<>();
        distances.put(start, 0);
        open.add(start);
        while (!open.isEmpty()) {
            GridPos current = open.removeFirst();
            // start must be a key of graph.
            for (CardinalDirection direction : graph.get(current)) {
                GridPos next = current.offset(direction);
                if (graph.containsKey(next) && !distances.containsKey(next)) {
                    distances.put(next, distances.get(current) + 1);
                    open.addLast(next);
                }
            }
        }
        return distances;
    }

    private static Set<GridPos> reachable(Map<GridPos, EnumSet<CardinalDirection>> graph, GridPos start) {
        return distances(graph, start).keySet();
    }

    private static List<GridPos> leaves(Map<GridPos, EnumSet<CardinalDirection>> graph) {
        // Sorting makes seeded picks and pruning order independent of map iteration order.
        return graph.entrySet().stream()
                .filter(entry -> entry.getValue().size() <= 1)
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    private static Map<GridPos, EnumSet<CardinalDirection>> mutableCopy(RoadGraph graph) {
        Map<GridPos, EnumSet<CardinalDirection>> copy = new LinkedHashMap<>();
        // EnumSet.copyOf cannot copy an empty collection that is not an EnumSet, so empty link
        // sets get noneOf instead.
        graph.connections().forEach((cell, links) -> copy.put(cell, links.isEmpty()
                ? EnumSet.noneOf(CardinalDirection.class) : EnumSet.copyOf(links)));
        return copy;
    }

    private static RoadGraph freeze(Map<GridPos, EnumSet<CardinalDirection>> graph) {
        Map<GridPos, Set<CardinalDirection>> copy = new LinkedHashMap<>();
        graph.forEach((cell, links) -> copy.put(cell, EnumSet.copyOf(links)));
        return new RoadGraph(copy);
    }

    /** The resolved public graph and the explicit network planned on it. */
    public record PlanningResult(RoadGraph graph, RoadNetworkPlan network) {
        public PlanningResult {
            Objects.requireNonNull(graph, "graph");
            Objects.requireNonNull(network, "network");
        }
    }

    private record Endpoints(GridPos entrance, GridPos exit) {
    }

    private record CorridorHit(GridPos cell, int x, int z) {
    }

    private record ExpectedConnector(String connectorId, RoadNetworkPlan.BlockPoint point,
            CardinalDirection side, int width, String connectionCategory) {
    }

    /** One building connector joined to the first corridor block on its road cell. */
    private record PlannedAccess(BuildingPlacement building, ExpectedConnector connector, CorridorHit hit,
            GridPos lotCell, Set<RoadNetworkPlan.TerminalRole> roles, int junctionY) {
        GridPos roadCell() {
            return hit.cell();
        }

        RoadNetworkPlan.AccessSegment toSegment(String segmentId) {
            RoadNetworkPlan.BlockPoint start = connector.point();
            RoadNetworkPlan.BlockPoint junction = new RoadNetworkPlan.BlockPoint(hit.x(), junctionY, hit.z());
            CardinalDirection side = connector.side();
            int width = connector.width();
            boolean alongX = side.stepX() != 0;
            // The lateral coordinate is the axis across the travel direction, so the connector's
            // own value there centres the strip.
            int lateral = alongX ? start.z() : start.x();
            // Width 3 around lateral 10 gives 9 to 11; width 4 gives 9 to 12, the extra block on
            // the high side.
            int lateralMin = lateral - (width - 1) / 2;
            int lateralMax = lateralMin + width - 1;
            int alongMin = alongX ? Math.min(start.x(), junction.x()) : Math.min(start.z(), junction.z());
            int alongMax = alongX ? Math.max(start.x(), junction.x()) : Math.max(start.z(), junction.z());
            // Both branches pass the x bounds first and the z bounds second.
            RoadNetworkPlan.BlockRect surface = alongX
                    ? new RoadNetworkPlan.BlockRect(alongMin, lateralMin, alongMax, lateralMax)
                    : new RoadNetworkPlan.BlockRect(lateralMin, alongMin, lateralMax, alongMax);
            // One sample per block from the connector to the junction, height interpolated
            // linearly and exact at both terminals.
            int steps = Math.abs(alongX ? junction.x() - start.x() : junction.z() - start.z());
            List<RoadNetworkPlan.HeightSample> profile = new ArrayList<>(steps + 1);
            for (int step = 0; step <= steps; step++) {
                RoadNetworkPlan.BlockPoint point;
                if (step == 0) {
                    point = start;
                } else if (step == steps) {
                    point = junction;
                } else {
                    // Start y 64, junction y 66 and 4 steps give 65, 65 and 66 for steps 1 to 3,
                    // because Math.round rounds halves up.
                    int y = start.y() + Math.round((junction.y() - start.y()) * (float) step / steps);
                    point = new RoadNetworkPlan.BlockPoint(start.x() + side.stepX() * step, y,
                            start.z() + side.stepZ() * step);
                }
                profile.add(new RoadNetworkPlan.HeightSample(point, point.y()));
            }
            // When the hit is the connector block itself but its height differs, a second sample
            // is added so both heights are recorded.
            if (steps == 0 && !junction.equals(start)) {
                profile.add(new RoadNetworkPlan.HeightSample(junction, junction.y()));
            }
            return new RoadNetworkPlan.AccessSegment(segmentId, building.plot().id(),
                    building.buildingAssetId(), connector.connectorId(), hit.cell(), lotCell, side,
                    width, connector.connectionCategory(), junction, start, List.of(surface), profile,
                    roles);
        }
    }
}

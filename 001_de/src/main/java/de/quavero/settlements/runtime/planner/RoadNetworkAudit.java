/*
 * Checks a planned road network against its candidate and resolved road grids and the building
 * placements, and collects every broken rule as a coded Issue instead of stopping at the first
 * one. The full inspect overload runs the checks in a fixed order: graph integrity, cell classes,
 * public segments, endpoint roles, the MAIN hierarchy, access segments and finally lot invariants.
 * Each check appends to one shared issue list. The list is then sorted by code name and message,
 * and metrics are counted beside it into a Report. summarize folds many Reports into one Aggregate
 * of totals, extremes and averages.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.BuildingPlacementLayout;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Deterministic structural audit comparing RoadNetworkPlan to its resolved grid. */
public final class RoadNetworkAudit {
    /**
     * Only static entry points exist, so no instances are created.
     */
    private RoadNetworkAudit() {}

    /**
     * Passes the candidate graph as both the candidate and the resolved graph, so the check for
     * cells outside the candidate can never fire. It also passes no assets and a null profile, so
     * every coordinate, width, connector and lot check is skipped.
     */
    public static Report inspect(
            RoadGraph candidateGraph,
            RoadNetworkPlan plan,
            List<BuildingPlacement> buildings) {
        return inspect(candidateGraph, candidateGraph, plan, buildings, List.of(), null);
    }

    /** Audit without runtime assets or a road profile. */
    public static Report inspect(
            RoadGraph candidateGraph,
            RoadGraph resolvedGraph,
            RoadNetworkPlan plan,
            List<BuildingPlacement> buildings) {
        // With an empty asset list, each building expects exactly one access segment, and the
        // connector checks in inspectAccessSegments never run.
        return inspect(candidateGraph, resolvedGraph, plan, buildings, List.of(), null);
    }

    /** Complete post-resolution audit against runtime assets and lot invariants. */
    public static Report inspect(
            RoadGraph candidateGraph,
            RoadGraph resolvedGraph,
            RoadNetworkPlan plan,
            List<BuildingPlacement> buildings,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile roadProfile) {
        // roadProfile is the one argument allowed to be null; a null profile turns off every
        // block-coordinate, width, connector and lot-invariant check.
        Objects.requireNonNull(candidateGraph, "candidateGraph");
        Objects.requireNonNull(resolvedGraph, "resolvedGraph");
        Objects.requireNonNull(plan, "network");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(assets, "assets");
        // Every inspect helper appends to this single list, and nothing reads it until the sort
        // below, so the helpers can run in any order.
        List<Issue> issues = new ArrayList<>();
        // The sum counts missing edge targets and one-sided links in both graphs. A disconnected
        // candidate graph is reported inside inspectGraph but is not counted here.
        int reciprocalErrors = inspectGraph(candidateGraph, true, issues)
                + inspectGraph(resolvedGraph, false, issues);
        // An empty resolved graph has zero components, which also fails the test below, so an
        // empty result is reported as disconnected.
        int componentCount = componentCount(resolvedGraph);
        if (componentCount != 1) {
            add(issues, Code.RESOLVED_GRAPH_DISCONNECTED,
                    "resolved graph has " + componentCount + " connected components");
        }
        // Copying into a new set keeps removeAll from touching the graph's own cell set. What
        // remains are resolved cells the candidate never offered.
        Set<GridPos> foreignCells = new LinkedHashSet<>(resolvedGraph.cells());
        foreignCells.removeAll(candidateGraph.cells());
        for (GridPos pos : foreignCells.stream().sorted().toList()) {
            add(issues, Code.RESOLVED_CELL_OUTSIDE_CANDIDATE,
                    "resolved cell " + pos + " is absent from candidate graph");
        }
        inspectCellClasses(resolvedGraph, plan, issues);
        // The undirected edge set is built once and shared by the public-segment check and the
        // resolvedEdges metric.
        Set<Edge> resolvedEdges = edges(resolvedGraph);
        inspectPublicSegments(resolvedGraph, resolvedEdges, plan, roadProfile, issues);
        inspectEndpointRoles(resolvedGraph, plan, issues);
        inspectHierarchy(resolvedGraph, plan, issues);
        inspectAccessSegments(resolvedGraph, plan, buildings, assets, roadProfile, issues);
        // Lot validation needs both a profile and at least one asset. Any RuntimeException it
        // throws becomes a single BUILDING_LOT_INVARIANT issue instead of escaping from inspect.
        // When the exception has no message, a fixed text is used, because Issue rejects a null
        // message.
        if (roadProfile != null && !assets.isEmpty()) {
            try {
                BuildingLotOccupancy.validatePlacements(
                        buildings, assets, resolvedGraph, roadProfile);
            } catch (RuntimeException exception) {
                add(issues, Code.BUILDING_LOT_INVARIANT,
                        Objects.requireNonNullElse(
                                exception.getMessage(),
                                "building lot invariant failed"));
            }
        }
        // Sorting by enum name rather than ordinal, then by message, gives the same order for the
        // same set of issues, whatever order the helpers ran in or hash iteration produced.
        issues.sort(Comparator.comparing((Issue issue) -> issue.code().name())
                .thenComparing(Issue::message));
        // MAIN and SECONDARY are counted over every classified cell in the plan, including any
        // outside the resolved graph that inspectCellClasses flags.
        int mainCells = (int) plan.cellClasses().values().stream()
                .filter(roadClass -> roadClass == RoadNetworkPlan.RoadClass.MAIN).count();
        int secondaryCells = (int) plan.cellClasses().values().stream()
                .filter(roadClass -> roadClass == RoadNetworkPlan.RoadClass.SECONDARY).count();
        // An endpoint here is any cell in the connection map with degree 0 or 1. A cell with no
        // entry in the map is not counted.
        int endpointCells = (int) resolvedGraph.connections().values().stream()
                .filter(connected -> connected.size() <= 1).count();
        // This is a difference of sizes, not of sets, clamped at zero. For example, 120 candidate
        // cells and 95 resolved cells give 25. If the resolved graph has extra foreign cells and
        // outgrows the candidate, the result is 0.
        int prunedCandidateCells = Math.max(
                0, candidateGraph.cells().size() - resolvedGraph.cells().size());
        Metrics metrics = new Metrics(
                candidateGraph.cells().size(),
                resolvedGraph.cells().size(),
                prunedCandidateCells,
                resolvedEdges.size(),
                componentCount,
                reciprocalErrors,
                mainCells,
                secondaryCells,
                endpointCells,
                plan.publicSegments().size(),
                plan.accessSegments().size(),
                buildings.size());
        return new Report(metrics, issues);
    }

    /**
     * Combines audit reports into aggregate metrics without retaining their issues.
     */
    public static Aggregate summarize(Collection<Report> reports) {
        Objects.requireNonNull(reports, "reports");
        // An empty input returns all zeros, including the minimum and maximum resolved cells, so
        // the MAX_VALUE and MIN_VALUE starting values below never leak into a result.
        if (reports.isEmpty()) {
            return new Aggregate(0, 0, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0, 0);
        }
        int valid = 0;
        long issueCount = 0L;
        long candidateCells = 0L;
        long resolvedCells = 0L;
        long prunedCandidateCells = 0L;
        long publicSegments = 0L;
        long accessSegments = 0L;
        int maximumComponents = 0;
        // The collection is known to be non-empty here, so the first report always replaces both
        // starting values.
        int minimumResolvedCells = Integer.MAX_VALUE;
        int maximumResolvedCells = Integer.MIN_VALUE;
        for (Report report : reports) {
            // A null element throws partway through the loop, and the partial totals are
            // discarded.
            Objects.requireNonNull(report, "report");
            if (report.valid()) {
                valid++;
            }
            // The totals are kept as longs so that summing many per-report int counts cannot
            // overflow. For example, resolved cells of 40, 60 and 80 give a total of 180, a
            // minimum of 40, a maximum of 80 and an averageResolvedCells of 60.0.
            issueCount += report.issues().size();
            Metrics metrics = report.metrics();
            candidateCells += metrics.candidateCells();
            resolvedCells += metrics.resolvedCells();
            prunedCandidateCells += metrics.prunedCandidateCells();
            publicSegments += metrics.publicSegments();
            accessSegments += metrics.accessSegments();
            maximumComponents = Math.max(
                    maximumComponents, metrics.connectedComponents());
            minimumResolvedCells =
                    Math.min(minimumResolvedCells, metrics.resolvedCells());
            maximumResolvedCells =
                    Math.max(maximumResolvedCells, metrics.resolvedCells());
        }
        return new Aggregate(
                reports.size(),
                valid,
                issueCount,
                candidateCells,
                resolvedCells,
                prunedCandidateCells,
                publicSegments,
                accessSegments,
                maximumComponents,
                minimumResolvedCells,
                maximumResolvedCells);
    }

    /**
     * Follows each direction listed for each cell. The neighbour must be a cell of the graph and
     * must list the opposite direction back. For example, if (0,0) lists EAST, the cell east of it
     * must exist and list WEST. The code prefix (candidate or resolved) is picked from the flag,
     * and each broken link is counted once for every side that lists it.
     */
    private static int inspectGraph(
            RoadGraph graph,
            boolean candidate,
            List<Issue> issues) {
        int errors = 0;
        for (Map.Entry<GridPos, Set<CardinalDirection>> entry
                : graph.connections().entrySet()) {
            GridPos from = entry.getKey();
            for (CardinalDirection direction : entry.getValue()) {
                GridPos to = from.offset(direction);
                if (!graph.cells().contains(to)) {
                    errors++;
                    add(issues, candidate
                            ? Code.CANDIDATE_EDGE_TARGET_MISSING
                            : Code.RESOLVED_EDGE_TARGET_MISSING,
                            from + " points " + direction + " to missing cell " + to);
                    // A missing target is not checked for reciprocity, because it has no
                    // connection set to look up.
                    continue;
                }
                if (!graph.connections().get(to).contains(direction.opposite())) {
                    errors++;
                    add(issues, candidate
                            ? Code.CANDIDATE_EDGE_NOT_RECIPROCAL
                            : Code.RESOLVED_EDGE_NOT_RECIPROCAL,
                            from + " -> " + to + " is not reciprocal");
                }
            }
        }
        // Only the candidate graph is checked for connectivity here; the caller checks the
        // resolved graph and also flags it when empty. An empty candidate graph is not reported.
        if (candidate && !graph.cells().isEmpty()) {
            int componentCount = componentCount(graph);
            if (componentCount != 1) {
                add(issues, Code.CANDIDATE_GRAPH_DISCONNECTED,
                        "candidate graph has " + componentCount
                                + " connected components");
            }
        }
        return errors;
    }

    /**
     * Checks both directions of the mapping. Every resolved cell needs a class, and that class
     * must not be ACCESS, since resolved cells are public road. Every classified cell must be a
     * resolved cell. The first loop sorts its cells so its messages come out in a stable order.
     */
    private static void inspectCellClasses(
            RoadGraph resolvedGraph,
            RoadNetworkPlan plan,
            List<Issue> issues) {
        for (GridPos cell : resolvedGraph.cells().stream().sorted().toList()) {
            RoadNetworkPlan.RoadClass roadClass = plan.cellClasses().get(cell);
            if (roadClass == null) {
                add(issues, Code.CELL_CLASS_MISSING,
                        "resolved cell " + cell + " has no hierarchy class");
            } else if (roadClass == RoadNetworkPlan.RoadClass.ACCESS) {
                add(issues, Code.PUBLIC_CELL_CLASSIFIED_AS_ACCESS,
                        "public cell " + cell + " is classified as ACCESS");
            }
        }
        for (GridPos classified : plan.cellClasses().keySet()) {
            if (!resolvedGraph.cells().contains(classified)) {
                add(issues, Code.CELL_CLASS_OUTSIDE_RESOLVED_GRAPH,
                        "classified cell " + classified + " is absent from resolved graph");
            }
        }
    }

    /**
     * Groups segments by undirected Edge, so a segment from A to B and one from B to A land in the
     * same bucket. Each segment is checked on its own, and then the edge counts are checked in
     * both directions. One edge emitted twice gives two PUBLIC_EDGE_SEGMENT_COUNT issues: one from
     * the resolved-edge loop (if the edge is resolved) and one from the duplicate loop.
     */
    private static void inspectPublicSegments(
            RoadGraph resolvedGraph,
            Set<Edge> resolvedEdges,
            RoadNetworkPlan plan,
            RoadModels.RoadProfile roadProfile,
            List<Issue> issues) {
        Map<Edge, List<RoadNetworkPlan.PublicSegment>> byEdge = new LinkedHashMap<>();
        for (RoadNetworkPlan.PublicSegment segment : plan.publicSegments()) {
            Edge edge = Edge.of(segment.startCell(), segment.endCell());
            byEdge.computeIfAbsent(edge, ignored -> new ArrayList<>()).add(segment);
            // resolvedEdges holds only pairs of neighbouring cells, so a segment whose endpoints
            // are not adjacent is reported here as well as by the adjacency check below.
            if (!resolvedEdges.contains(edge)) {
                add(issues, Code.PUBLIC_SEGMENT_NOT_IN_RESOLVED_GRAPH,
                        segment.segmentId() + " materializes unresolved edge " + edge);
            }
            if (!resolvedGraph.cells().contains(segment.startCell())
                    || !resolvedGraph.cells().contains(segment.endCell())) {
                add(issues, Code.PUBLIC_SEGMENT_CELL_MISSING,
                        segment.segmentId() + " references a cell outside resolved graph");
            }
            if (directionBetween(segment.startCell(), segment.endCell()) == null) {
                add(issues, Code.PUBLIC_SEGMENT_NOT_ADJACENT,
                        segment.segmentId() + " endpoints are not cardinally adjacent");
            }
            // A segment must be MAIN only when both of its end cells are MAIN. Any other pair,
            // including an end cell with no class, requires SECONDARY. For example, a
            // MAIN–SECONDARY segment must be SECONDARY.
            RoadNetworkPlan.RoadClass expectedClass =
                    plan.cellClasses().get(segment.startCell())
                                    == RoadNetworkPlan.RoadClass.MAIN
                            && plan.cellClasses().get(segment.endCell())
                                    == RoadNetworkPlan.RoadClass.MAIN
                    ? RoadNetworkPlan.RoadClass.MAIN
                    : RoadNetworkPlan.RoadClass.SECONDARY;
            if (segment.roadClass() != expectedClass) {
                add(issues, Code.PUBLIC_SEGMENT_HIERARCHY_MISMATCH,
                        segment.segmentId() + " is " + segment.roadClass()
                                + " but endpoint classes require " + expectedClass);
            }
            // The comparison is between sets, so order and repeats are ignored. For A and B, the
            // list [B, A, A] passes, while [A] or [A, B, C] fail.
            if (!Set.copyOf(segment.affectedGridCells()).equals(
                    Set.copyOf(List.of(segment.startCell(), segment.endCell())))) {
                add(issues, Code.PUBLIC_SEGMENT_AFFECTED_CELLS_MISMATCH,
                        segment.segmentId() + " does not retain exactly its two grid cells");
            }
            // The expected endpoints are the cell centres from RoadNetworkPlan.cellCenter at the
            // profile's cell size and surface height. They are compared with exact equality, with
            // no tolerance.
            if (roadProfile != null) {
                RoadNetworkPlan.BlockPoint expectedStart = RoadNetworkPlan.cellCenter(
                        segment.startCell(),
                        roadProfile.gridCellSize(),
                        roadProfile.surfaceY());
                RoadNetworkPlan.BlockPoint expectedEnd = RoadNetworkPlan.cellCenter(
                        segment.endCell(),
                        roadProfile.gridCellSize(),
                        roadProfile.surfaceY());
                if (!expectedStart.equals(segment.start())
                        || !expectedEnd.equals(segment.end())) {
                    add(issues, Code.PUBLIC_SEGMENT_BLOCK_COORDINATE_MISMATCH,
                            segment.segmentId()
                                    + " does not use exact cell-center coordinates");
                }
                if (segment.width() != roadProfile.roadWidth()) {
                    add(issues, Code.PUBLIC_SEGMENT_WIDTH_MISMATCH,
                            segment.segmentId() + " width " + segment.width()
                                    + " differs from road profile "
                                    + roadProfile.roadWidth());
                }
            }
        }
        // A count of 0 means a resolved edge with no segment; a count of 2 or more means the edge
        // is duplicated.
        for (Edge edge : resolvedEdges) {
            int count = byEdge.getOrDefault(edge, List.of()).size();
            if (count != 1) {
                add(issues, Code.PUBLIC_EDGE_SEGMENT_COUNT,
                        "resolved edge " + edge + " has " + count
                                + " public segments");
            }
        }
        // This loop also covers edges that are not resolved, so a segment on an unresolved edge
        // that is also duplicated is still reported here.
        for (Map.Entry<Edge, List<RoadNetworkPlan.PublicSegment>> entry
                : byEdge.entrySet()) {
            if (entry.getValue().size() > 1) {
                add(issues, Code.PUBLIC_EDGE_SEGMENT_COUNT,
                        "edge " + entry.getKey() + " is emitted "
                                + entry.getValue().size() + " times");
            }
        }
    }

    /**
     * The expected endpoints are the resolved cells with degree 0 or 1, so an isolated cell is a
     * leaf too. The roles must sit on exactly these cells, with no gaps and no extras. The set is
     * filled in sorted order so the missing-role messages come out in a stable order.
     */
    private static void inspectEndpointRoles(
            RoadGraph resolvedGraph,
            RoadNetworkPlan plan,
            List<Issue> issues) {
        Set<GridPos> expectedEndpoints = new LinkedHashSet<>();
        resolvedGraph.connections().entrySet().stream()
                .filter(entry -> entry.getValue().size() <= 1)
                .map(Map.Entry::getKey)
                .sorted()
                .forEach(expectedEndpoints::add);
        for (GridPos leaf : expectedEndpoints) {
            if (!plan.endpointRoles().containsKey(leaf)) {
                add(issues, Code.LEAF_ENDPOINT_ROLE_MISSING,
                        "leaf " + leaf + " has no endpoint role");
            }
        }
        for (GridPos labeled : plan.endpointRoles().keySet()) {
            if (!expectedEndpoints.contains(labeled)) {
                // Degree is read with a default of empty, so a labeled cell that is not in the
                // graph at all reports degree 0.
                add(issues, Code.ENDPOINT_ROLE_ON_NON_LEAF,
                        labeled + " is labeled as endpoint but has degree "
                                + resolvedGraph.connections()
                                        .getOrDefault(labeled, Set.of()).size());
            }
        }
        // Exactly one CITY_ENTRANCE must exist among all roles, whatever cells they sit on.
        long cityEntrances = plan.endpointRoles().values().stream()
                .filter(role -> role == RoadNetworkPlan.EndpointRole.CITY_ENTRANCE)
                .count();
        if (cityEntrances != 1L) {
            add(issues, Code.CITY_ENTRANCE_COUNT,
                    "expected exactly one city entrance, found " + cityEntrances);
        }
        // If the official entrance has no role at all, get yields null, which differs from
        // CITY_ENTRANCE, so this is reported as well.
        if (plan.endpointRoles().get(plan.officialEntrance())
                != RoadNetworkPlan.EndpointRole.CITY_ENTRANCE) {
            add(issues, Code.OFFICIAL_ENTRANCE_ROLE_MISMATCH,
                    "official entrance " + plan.officialEntrance()
                            + " is not the CITY_ENTRANCE endpoint");
        }
        // TRADE_ROUTE_EXIT and CITY_EXIT are counted together as outbound roles; CITY_ENTRANCE is
        // not counted.
        long outbound = plan.endpointRoles().values().stream()
                .filter(role -> role == RoadNetworkPlan.EndpointRole.TRADE_ROUTE_EXIT)
                .count()
                + plan.endpointRoles().values().stream()
                        .filter(role -> role == RoadNetworkPlan.EndpointRole.CITY_EXIT)
                        .count();
        // A graph with two or more cells needs exactly one outbound role. A single-cell graph
        // needs none, since its one cell is the entrance. An empty graph triggers neither check.
        if (resolvedGraph.cells().size() > 1 && outbound != 1L) {
            add(issues, Code.OUTBOUND_ENDPOINT_COUNT,
                    "expected exactly one outbound endpoint, found " + outbound);
        }
        if (resolvedGraph.cells().size() == 1 && outbound != 0L) {
            add(issues, Code.OUTBOUND_ENDPOINT_COUNT,
                    "single-cell graph must not have a second outbound endpoint");
        }
    }

    /**
     * Only MAIN cells that are also resolved cells form the hierarchy. An empty hierarchy gives
     * one issue and returns early, because the connectivity walk below needs a start cell.
     */
    private static void inspectHierarchy(
            RoadGraph resolvedGraph,
            RoadNetworkPlan plan,
            List<Issue> issues) {
        Set<GridPos> mainCells = new LinkedHashSet<>();
        plan.cellClasses().forEach((pos, roadClass) -> {
            if (roadClass == RoadNetworkPlan.RoadClass.MAIN
                    && resolvedGraph.cells().contains(pos)) {
                mainCells.add(pos);
            }
        });
        if (mainCells.isEmpty()) {
            add(issues, Code.MAIN_HIERARCHY_EMPTY,
                    "road hierarchy contains no MAIN cell");
            return;
        }
        if (!mainCells.contains(plan.officialEntrance())) {
            add(issues, Code.MAIN_HIERARCHY_MISSES_ENTRANCE,
                    "main hierarchy does not include official entrance");
        }
        // The breadth-first walk starts from the first MAIN cell in the plan's map order and stays
        // within the MAIN cells. If it misses any of them, the full component count is computed
        // only to put it in the message.
        if (!traverseSubset(
                        resolvedGraph,
                        mainCells.iterator().next(),
                        mainCells)
                .equals(mainCells)) {
            add(issues, Code.MAIN_HIERARCHY_DISCONNECTED,
                    "main hierarchy has " + componentCount(resolvedGraph, mainCells)
                            + " components");
        }
        // Counts only neighbours that are also MAIN. A degree above 2 is a branch: a T of three
        // MAIN neighbours gives degree 3. Together with the connectivity check, this leaves MAIN
        // as a single path or loop.
        for (GridPos main : mainCells) {
            long mainDegree = resolvedGraph.connections()
                    .getOrDefault(main, Set.of()).stream()
                    .map(main::offset)
                    .filter(mainCells::contains)
                    .count();
            if (mainDegree > 2) {
                add(issues, Code.MAIN_HIERARCHY_BRANCH,
                        "main hierarchy branches at " + main + " with degree "
                                + mainDegree);
            }
        }
        // CITY_ENTRANCE and both exit roles must lie on MAIN; any other role may sit anywhere.
        for (Map.Entry<GridPos, RoadNetworkPlan.EndpointRole> role
                : plan.endpointRoles().entrySet()) {
            boolean outbound = role.getValue()
                            == RoadNetworkPlan.EndpointRole.CITY_ENTRANCE
                    || role.getValue() == RoadNetworkPlan.EndpointRole.CITY_EXIT
                    || role.getValue()
                            == RoadNetworkPlan.EndpointRole.TRADE_ROUTE_EXIT;
            if (outbound && !mainCells.contains(role.getKey())) {
                add(issues, Code.OUTBOUND_ENDPOINT_NOT_MAIN,
                        role.getValue() + " at " + role.getKey() + " is not on MAIN");
            }
        }
    }

    /**
     * Indexes buildings by plot id and assets by id, and flags duplicates; a later duplicate
     * replaces the earlier one in the index. It then checks each access segment's geometry, then
     * each building's access count and the fields of each access, and finally reports accesses
     * whose plot has no building.
     */
    private static void inspectAccessSegments(
            RoadGraph resolvedGraph,
            RoadNetworkPlan plan,
            List<BuildingPlacement> buildings,
            List<RuntimeBuildingAsset> assets,
            RoadModels.RoadProfile roadProfile,
            List<Issue> issues) {
        Map<String, BuildingPlacement> buildingsByPlot = new LinkedHashMap<>();
        for (BuildingPlacement placement : buildings) {
            BuildingPlacement previous = buildingsByPlot.put(
                    placement.plot().id(), placement);
            if (previous != null) {
                add(issues, Code.DUPLICATE_BUILDING_PLOT_ID,
                        "multiple building placements use plot "
                                + placement.plot().id());
            }
        }
        Map<String, RuntimeBuildingAsset> assetsById = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) {
            if (assetsById.put(asset.id(), asset) != null) {
                add(issues, Code.DUPLICATE_BUILDING_ASSET_ID,
                        "duplicate runtime building asset " + asset.id());
            }
        }
        // Frontage retreats are computed once for the whole layout and looked up per plot. Without
        // a profile the map is empty, and every plot defaults to a retreat of 0.
        Map<String, Integer> frontageRetreats = roadProfile == null
                ? Map.of()
                : BuildingPlacementLayout.frontageRetreats(
                        buildings, assets, roadProfile);
        Map<String, List<RoadNetworkPlan.AccessSegment>> accessesByPlot =
                new LinkedHashMap<>();
        for (RoadNetworkPlan.AccessSegment access : plan.accessSegments()) {
            // Grouping keeps the plan's order, so the access at index i for a plot is matched with
            // the asset's connector i later on.
            accessesByPlot.computeIfAbsent(
                    access.plotId(), ignored -> new ArrayList<>()).add(access);
            if (!resolvedGraph.cells().contains(access.roadCell())) {
                add(issues, Code.ACCESS_ROAD_CELL_NOT_RESOLVED,
                        access.segmentId() + " reaches unresolved road cell "
                                + access.roadCell());
            }
            // Containment is tested on x and z only, so the height of the connector and the
            // junction plays no part here.
            if (!contains(access, access.connector())) {
                add(issues, Code.ACCESS_SURFACE_MISSES_CONNECTOR,
                        access.segmentId()
                                + " surface does not contain connector "
                                + access.connector());
            }
            if (!contains(access, access.publicJunction())) {
                add(issues, Code.ACCESS_SURFACE_MISSES_PUBLIC_JUNCTION,
                        access.segmentId()
                                + " surface does not contain public junction "
                                + access.publicJunction());
            }
            // Unlike the surface test, this requires a sample whose point equals each terminal
            // exactly, height included.
            if (access.heightProfile().stream().noneMatch(
                            sample -> sample.point().equals(access.connector()))
                    || access.heightProfile().stream().noneMatch(
                            sample -> sample.point().equals(
                                    access.publicJunction()))) {
                add(issues, Code.ACCESS_HEIGHT_PROFILE_INCOMPLETE,
                        access.segmentId()
                                + " height profile does not retain both terminals");
            }
        }
        for (BuildingPlacement building : buildings) {
            String plotId = building.plot().id();
            List<RoadNetworkPlan.AccessSegment> domainAccesses =
                    accessesByPlot.getOrDefault(plotId, List.of());
            RuntimeBuildingAsset asset =
                    assetsById.get(building.buildingAssetId());
            // With a known asset, each of its road connectors needs one access; an asset with no
            // connectors expects zero. An unknown asset falls back to one access.
            int expectedAccessCount = asset == null
                    ? 1
                    : asset.roadConnectors().size();
            if (domainAccesses.size() != expectedAccessCount) {
                add(issues, Code.BUILDING_ACCESS_COUNT,
                        "plot " + plotId + " has " + domainAccesses.size()
                                + " access segments instead of "
                                + expectedAccessCount);
                // On a count mismatch, the per-access checks are skipped, because the access
                // indexes would not line up with the asset's connectors.
                continue;
            }
            for (int index = 0; index < domainAccesses.size(); index++) {
                RoadNetworkPlan.AccessSegment access = domainAccesses.get(index);
                if (!access.buildingAssetId().equals(building.buildingAssetId())) {
                    add(issues, Code.ACCESS_BUILDING_ID_MISMATCH,
                            access.segmentId() + " names "
                                    + access.buildingAssetId()
                                    + " instead of "
                                    + building.buildingAssetId());
                }
                if (!building.occupiedCells().contains(access.lotCell())) {
                    add(issues, Code.ACCESS_LOT_CELL_MISMATCH,
                            access.segmentId() + " lot cell "
                                    + access.lotCell()
                                    + " is outside persisted occupied cells "
                                    + building.occupiedCells());
                }
                // The first access is the primary one. Its road cell must be the plot cell stepped
                // once toward the frontage, and it must point in the frontage direction.
                if (index == 0) {
                    GridPos expectedRoad = building.plot().cell()
                            .offset(building.plot().frontage());
                    if (!access.roadCell().equals(expectedRoad)) {
                        add(issues, Code.ACCESS_ROAD_CELL_MISMATCH,
                                access.segmentId() + " road cell "
                                        + access.roadCell()
                                        + " differs from frontage road "
                                        + expectedRoad);
                    }
                    if (access.directionToRoad()
                            != building.plot().frontage()) {
                        add(issues, Code.ACCESS_DIRECTION_MISMATCH,
                                access.segmentId() + " direction "
                                        + access.directionToRoad()
                                        + " differs from plot frontage "
                                        + building.plot().frontage());
                    }
                }
                // With a profile but no asset, this issue repeats once for each access of the
                // building. Without a profile, neither branch runs.
                if (roadProfile != null && asset == null) {
                    add(issues, Code.BUILDING_ASSET_MISSING,
                            "missing runtime asset " + building.buildingAssetId()
                                    + " for connector audit");
                } else if (roadProfile != null) {
                    inspectExactConnector(
                            building,
                            asset,
                            index,
                            resolvedGraph,
                            roadProfile,
                            access,
                            frontageRetreats.getOrDefault(plotId, 0),
                            issues);
                }
            }
        }
        // Iterates in the order plots first appeared among the accesses, so repeated runs report
        // in the same order.
        for (String plotId : accessesByPlot.keySet()) {
            if (!buildingsByPlot.containsKey(plotId)) {
                add(issues, Code.ACCESS_WITHOUT_BUILDING,
                        "access segment references unknown plot " + plotId);
            }
        }
    }

    /**
     * Checks one access against the connector recomputed from the asset and placement. Any
     * RuntimeException becomes one ACCESS_CONNECTOR_RESOLUTION_FAILED issue. Sources include
     * overflow, an unsupported category or path width, and a connector with no resolved road.
     * Issues added before the throw stay in the list, and the checks after it are skipped for that
     * access.
     */
    private static void inspectExactConnector(
            BuildingPlacement building,
            RuntimeBuildingAsset asset,
            int accessIndex,
            RoadGraph resolvedGraph,
            RoadModels.RoadProfile roadProfile,
            RoadNetworkPlan.AccessSegment access,
            int frontageRetreat,
            List<Issue> issues) {
        try {
            ExpectedConnector expected = expectedConnector(
                    building,
                    asset,
                    accessIndex,
                    roadProfile,
                    frontageRetreat);
            if (!access.connector().equals(expected.point())) {
                add(issues, Code.ACCESS_CONNECTOR_COORDINATE_MISMATCH,
                        access.segmentId() + " connector " + access.connector()
                                + " differs from transformed authored connector "
                                + expected.point());
            }
            if (!access.connectorId().equals(expected.connectorId())) {
                add(issues, Code.ACCESS_CONNECTOR_ID_MISMATCH,
                        access.segmentId() + " connector id '"
                                + access.connectorId()
                                + "' differs from authored id '"
                                + expected.connectorId() + "'");
            }
            // For the primary access this can repeat the frontage-direction code raised in
            // inspectAccessSegments, with a different message.
            if (access.directionToRoad() != expected.side()) {
                add(issues, Code.ACCESS_DIRECTION_MISMATCH,
                        access.segmentId() + " direction "
                                + access.directionToRoad()
                                + " differs from authored connector side "
                                + expected.side());
            }
            // Derives the road cell again from the expected connector's block position and side.
            // An empty result throws, and the catch below records it.
            GridPos connectorRoad = RoadNetworkPlanner.roadCellForConnector(
                            resolvedGraph,
                            new Geometry.BlockPosition(
                                    expected.point().x(),
                                    expected.point().y(),
                                    expected.point().z()),
                            expected.side(),
                            roadProfile)
                    .orElseThrow(() -> new IllegalStateException(
                            "authored connector "
                                    + expected.connectorId()
                                    + " has no resolved public-road corridor"));
            if (!access.roadCell().equals(connectorRoad)) {
                add(issues, Code.ACCESS_ROAD_CELL_MISMATCH,
                        access.segmentId() + " road cell "
                                + access.roadCell()
                                + " differs from connector-resolved road "
                                + connectorRoad);
            }
            // The lot cell expected for this connector depends on the road cell just resolved, so
            // a wrong road cell can also shift this comparison.
            GridPos expectedLot = RoadNetworkPlanner.lotCellForConnector(
                    building, connectorRoad, expected.side());
            if (!access.lotCell().equals(expectedLot)) {
                add(issues, Code.ACCESS_LOT_CELL_MISMATCH,
                        access.segmentId() + " lot cell "
                                + access.lotCell()
                                + " differs from connector-facing occupied cell "
                                + expectedLot);
            }
            // Only the primary connector, after transformation, must face the plot frontage; other
            // connectors may face any side.
            if (accessIndex == 0
                    && expected.side() != building.plot().frontage()) {
                add(issues, Code.AUTHORED_CONNECTOR_FRONTAGE_MISMATCH,
                        asset.id() + " transformed connector faces "
                                + expected.side()
                                + " but plot requires "
                                + building.plot().frontage());
            }
            if (!access.connectionCategory().equals(
                    expected.connectionCategory())) {
                add(issues, Code.ACCESS_CONNECTION_CATEGORY_MISMATCH,
                        access.segmentId() + " category "
                                + access.connectionCategory()
                                + " differs from "
                                + expected.connectionCategory());
            }
            if (access.width() != expected.width()) {
                add(issues, Code.ACCESS_WIDTH_MISMATCH,
                        access.segmentId() + " width " + access.width()
                                + " differs from connector width "
                                + expected.width());
            }
        } catch (RuntimeException exception) {
            add(issues, Code.ACCESS_CONNECTOR_RESOLUTION_FAILED,
                    asset.id() + " connector resolution failed: "
                            + exception.getMessage());
        }
    }

    /**
     * Builds the block origin of the placement first. The plot cell is scaled by the grid cell
     * size, so with a size of 16, cell x 3 becomes block x 48, and multiplyExact throws on int
     * overflow. That point is passed to roadAdjacentBuildingOrigin at y 0 and then retreated along
     * the frontage. An authored connector is transformed from the asset origin to this origin with
     * the building's rotation and mirror. Otherwise a connector is synthesized on the property
     * bounds.
     */
    private static ExpectedConnector expectedConnector(
            BuildingPlacement building,
            RuntimeBuildingAsset asset,
            int accessIndex,
            RoadModels.RoadProfile roadProfile,
            int frontageRetreat) {
        final Geometry.BlockPosition origin =
                BuildingPlacementLayout.retreat(
                        PlacementGeometry.roadAdjacentBuildingOrigin(
                                Math.multiplyExact(
                                        building.plot().cell().x(),
                                        roadProfile.gridCellSize()),
                                0,
                                Math.multiplyExact(
                                        building.plot().cell().z(),
                                        roadProfile.gridCellSize()),
                                roadProfile.gridCellSize(),
                                asset,
                                building,
                                roadProfile),
                        building.plot().frontage(),
                        frontageRetreat);
        BuildingRoadConnector authored =
                asset.roadConnectors().get(accessIndex);
        // An authored connector keeps its own id, position, surface height and side after the
        // transform. Its category is normalized before the width rule is applied.
        if (authored.authored()) {
            BuildingRoadConnector.Transformed transformed =
                    authored.transformAround(
                            asset.origin(),
                            origin,
                            building.rotation(),
                            building.mirror());
            String category = normalizeCategory(
                    transformed.connectionCategory());
            return new ExpectedConnector(
                    transformed.connectorId(),
                    new RoadNetworkPlan.BlockPoint(
                            transformed.position().x(),
                            transformed.roadSurfaceY(),
                            transformed.position().z()),
                    transformed.side(),
                    effectiveWidth(
                            category,
                            transformed.connectorWidth(),
                            roadProfile.connectorWidth()),
                    category);
        }
        // A connector that is not authored sits on the side of the transformed property bounds
        // that faces the plot frontage, at the surface height of the profile, and has an empty id.
        Geometry.Bounds bounds = asset.resolvePropertyBounds(
                origin, building.rotation(), building.mirror());
        CardinalDirection side = building.plot().frontage();
        // The midpoint rounds toward the minimum. For example, x from 10 to 15 gives 10 + 5/2 =
        // 12. The switch below then moves one axis to the facing edge: NORTH takes min z, SOUTH
        // max z, EAST max x and WEST min x.
        int sideX = bounds.min().x()
                + (bounds.max().x() - bounds.min().x()) / 2;
        int sideZ = bounds.min().z()
                + (bounds.max().z() - bounds.min().z()) / 2;
        switch (side) {
            case NORTH -> sideZ = bounds.min().z();
            case EAST -> sideX = bounds.max().x();
            case SOUTH -> sideZ = bounds.max().z();
            case WEST -> sideX = bounds.min().x();
        }
        String category = normalizeCategory(
                authored.connectionCategory());
        return new ExpectedConnector(
                "",
                new RoadNetworkPlan.BlockPoint(
                        sideX, roadProfile.surfaceY(), sideZ),
                side,
                effectiveWidth(
                        category,
                        authored.connectorWidth(),
                        roadProfile.connectorWidth()),
                category);
    }

    /**
     * A null or blank category becomes "roadway". Otherwise the value is trimmed and lowercased
     * with the ROOT locale, so " Sidewalk " becomes "sidewalk" whatever the default locale is.
     */
    private static String normalizeCategory(String category) {
        return category == null || category.isBlank()
                ? "roadway"
                : category.strip()
                        .toLowerCase(Locale.ROOT);
    }

    /**
     * A positive authored width wins over the default. "path" ignores the default and needs an
     * authored 1 or 2, so 0 throws. "sidewalk" clamps to 2–4: authored 0 with a default of 5 gives
     * 4, and authored 1 gives 2. "roadway" returns the effective width as is. Any other category
     * throws.
     */
    private static int effectiveWidth(
            String category,
            int authoredWidth,
            int defaultWidth) {
        int effective = authoredWidth > 0 ? authoredWidth : defaultWidth;
        return switch (category) {
            case "path" -> {
                if (authoredWidth < 1 || authoredWidth > 2) {
                    throw new IllegalArgumentException(
                            "path connector width must be explicitly 1 or 2, not "
                                    + authoredWidth);
                }
                yield authoredWidth;
            }
            case "sidewalk" -> Math.max(2, Math.min(4, effective));
            case "roadway" -> effective;
            default -> throw new IllegalArgumentException(
                    "unsupported connection category " + category);
        };
    }

    /**
     * True when any surface rectangle contains the point's x and z; y is ignored.
     */
    private static boolean contains(
            RoadNetworkPlan.AccessSegment access,
            RoadNetworkPlan.BlockPoint point) {
        return access.surfaceRectangles().stream()
                .anyMatch(rect -> rect.contains(point.x(), point.z()));
    }

    /**
     * Collects undirected edges whose other end is a cell of the graph. A link listed from only
     * one side still yields an edge, while links to missing cells are dropped. The result is an
     * immutable copy.
     */
    private static Set<Edge> edges(RoadGraph graph) {
        Set<Edge> result = new LinkedHashSet<>();
        for (Map.Entry<GridPos, Set<CardinalDirection>> entry
                : graph.connections().entrySet()) {
            for (CardinalDirection direction : entry.getValue()) {
                GridPos other = entry.getKey().offset(direction);
                if (graph.cells().contains(other)) {
                    result.add(Edge.of(entry.getKey(), other));
                }
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Counts the components over all cells of the graph.
     */
    private static int componentCount(RoadGraph graph) {
        return componentCount(graph, graph.cells());
    }

    /**
     * Repeatedly takes the smallest remaining cell, walks from it within the subset and removes
     * what it reached. Each pass adds one component, and an empty subset gives 0. Since the walk
     * follows only outgoing links, a one-sided link can split or merge components depending on
     * where the walk starts.
     */
    private static int componentCount(
            RoadGraph graph,
            Set<GridPos> subset) {
        int components = 0;
        Set<GridPos> remaining = new HashSet<>(subset);
        while (!remaining.isEmpty()) {
            GridPos start = remaining.stream().min(GridPos::compareTo).orElseThrow();
            Set<GridPos> visited = traverseSubset(graph, start, subset);
            remaining.removeAll(visited);
            components++;
        }
        return components;
    }

    /**
     * Breadth-first walk limited to the subset that follows each cell's listed directions. A start
     * outside the subset returns an empty set. A cell can be queued more than once, so the visited
     * check at dequeue skips the repeats.
     */
    private static Set<GridPos> traverseSubset(
            RoadGraph graph,
            GridPos start,
            Set<GridPos> subset) {
        Set<GridPos> visited = new LinkedHashSet<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        if (subset.contains(start)) {
            queue.add(start);
        }
        while (!queue.isEmpty()) {
            GridPos current = queue.removeFirst();
            if (!visited.add(current)) {
                continue;
            }
            for (CardinalDirection direction
                    : graph.connections().getOrDefault(current, Set.of())) {
                GridPos next = current.offset(direction);
                if (subset.contains(next) && !visited.contains(next)) {
                    queue.addLast(next);
                }
            }
        }
        return visited;
    }

    /**
     * Returns the single step from first to second, or null when they are not cardinal neighbours,
     * including when both are the same cell.
     */
    private static CardinalDirection directionBetween(GridPos first, GridPos second) {
        for (CardinalDirection direction : CardinalDirection.values()) {
            if (first.offset(direction).equals(second)) {
                return direction;
            }
        }
        return null;
    }

    private static void add(List<Issue> issues, Code code, String message) {
        issues.add(new Issue(code, message));
    }

    /**
     * Ordering the two cells with compareTo makes the edge undirected under record equality:
     * Edge.of(A, B) equals Edge.of(B, A).
     */
    private record Edge(GridPos first, GridPos second) {
        private static Edge of(GridPos first, GridPos second) {
            return first.compareTo(second) <= 0
                    ? new Edge(first, second)
                    : new Edge(second, first);
        }
    }

    /**
     * The values one access should carry. The id is empty for synthesized connectors, and the
     * category is always normalized.
     */
    private record ExpectedConnector(
            String connectorId,
            RoadNetworkPlan.BlockPoint point,
            CardinalDirection side,
            int width,
            String connectionCategory) {}

    /**
     * Null issues become an empty list; otherwise the list is copied, so later changes to the
     * caller's list do not reach the report. A report is valid exactly when it holds no issues.
     */
    public record Report(Metrics metrics, List<Issue> issues) {
        public Report {
            Objects.requireNonNull(metrics, "metrics");
            issues = issues == null ? List.of() : List.copyOf(issues);
        }

        public boolean valid() {
            return issues.isEmpty();
        }

        /**
         * The exception message includes every issue, using the Issue record's string form.
         */
        public void requireValid() {
            if (!valid()) {
                throw new IllegalStateException(
                        "road-network audit failed: " + issues);
            }
        }
    }

    /**
     * Per-report counts filled in by the full inspect overload. endpointCells counts cells of
     * degree 0 or 1, and reciprocalEdgeErrors counts one-sided or dangling links in both graphs.
     */
    public record Metrics(
            int candidateCells,
            int resolvedCells,
            int prunedCandidateCells,
            int resolvedEdges,
            int connectedComponents,
            int reciprocalEdgeErrors,
            int mainCells,
            int secondaryCells,
            int endpointCells,
            int publicSegments,
            int accessSegments,
            int buildingPlacements) {}

    /** Aggregate of audit metrics over several reports. */
    public record Aggregate(
            int reportCount,
            int validReports,
            long issueCount,
            long candidateCells,
            long resolvedCells,
            long prunedCandidateCells,
            long publicSegments,
            long accessSegments,
            int maximumConnectedComponents,
            int minimumResolvedCells,
            int maximumResolvedCells) {

        /**
         * Each average returns 0.0 for an empty aggregate instead of dividing by zero.
         */
        public double averageResolvedCells() {
            return reportCount == 0 ? 0.0D
                    : (double) resolvedCells / reportCount;
        }

        public double averagePrunedCandidateCells() {
            return reportCount == 0 ? 0.0D
                    : (double) prunedCandidateCells / reportCount;
        }

        public double averageAccessSegments() {
            return reportCount == 0 ? 0.0D
                    : (double) accessSegments / reportCount;
        }
    }

    /**
     * Every issue needs a code and a message that is not blank; a null or blank message throws
     * IllegalArgumentException.
     */
    public record Issue(Code code, String message) {
        public Issue {
            Objects.requireNonNull(code, "code");
            if (message == null || message.isBlank()) {
                throw new IllegalArgumentException("audit issue message is required");
            }
        }
    }

    /**
     * Reports are sorted by these names, so renaming a constant changes the order in which issues
     * appear.
     */
    public enum Code {
        CANDIDATE_GRAPH_DISCONNECTED,
        CANDIDATE_EDGE_TARGET_MISSING,
        CANDIDATE_EDGE_NOT_RECIPROCAL,
        RESOLVED_GRAPH_DISCONNECTED,
        RESOLVED_EDGE_TARGET_MISSING,
        RESOLVED_EDGE_NOT_RECIPROCAL,
        RESOLVED_CELL_OUTSIDE_CANDIDATE,
        CELL_CLASS_MISSING,
        CELL_CLASS_OUTSIDE_RESOLVED_GRAPH,
        PUBLIC_CELL_CLASSIFIED_AS_ACCESS,
        PUBLIC_SEGMENT_NOT_IN_RESOLVED_GRAPH,
        PUBLIC_SEGMENT_CELL_MISSING,
        PUBLIC_SEGMENT_NOT_ADJACENT,
        PUBLIC_SEGMENT_HIERARCHY_MISMATCH,
        PUBLIC_SEGMENT_AFFECTED_CELLS_MISMATCH,
        PUBLIC_SEGMENT_BLOCK_COORDINATE_MISMATCH,
        PUBLIC_SEGMENT_WIDTH_MISMATCH,
        PUBLIC_EDGE_SEGMENT_COUNT,
        LEAF_ENDPOINT_ROLE_MISSING,
        ENDPOINT_ROLE_ON_NON_LEAF,
        CITY_ENTRANCE_COUNT,
        OFFICIAL_ENTRANCE_ROLE_MISMATCH,
        OUTBOUND_ENDPOINT_COUNT,
        MAIN_HIERARCHY_EMPTY,
        MAIN_HIERARCHY_MISSES_ENTRANCE,
        MAIN_HIERARCHY_DISCONNECTED,
        MAIN_HIERARCHY_BRANCH,
        OUTBOUND_ENDPOINT_NOT_MAIN,
        DUPLICATE_BUILDING_PLOT_ID,
        DUPLICATE_BUILDING_ASSET_ID,
        BUILDING_ACCESS_COUNT,
        ACCESS_WITHOUT_BUILDING,
        ACCESS_ROAD_CELL_NOT_RESOLVED,
        ACCESS_BUILDING_ID_MISMATCH,
        ACCESS_LOT_CELL_MISMATCH,
        ACCESS_ROAD_CELL_MISMATCH,
        ACCESS_DIRECTION_MISMATCH,
        ACCESS_SURFACE_MISSES_CONNECTOR,
        ACCESS_SURFACE_MISSES_PUBLIC_JUNCTION,
        ACCESS_HEIGHT_PROFILE_INCOMPLETE,
        BUILDING_ASSET_MISSING,
        ACCESS_CONNECTOR_COORDINATE_MISMATCH,
        ACCESS_CONNECTOR_ID_MISMATCH,
        AUTHORED_CONNECTOR_FRONTAGE_MISMATCH,
        ACCESS_CONNECTION_CATEGORY_MISMATCH,
        ACCESS_WIDTH_MISMATCH,
        ACCESS_CONNECTOR_RESOLUTION_FAILED,
        BUILDING_LOT_INVARIANT
    }
}

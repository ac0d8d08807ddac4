/*
 * Finds a four-neighbour grid route between two points with A*. Each step costs the grid step plus
 * eight per block of surface-height difference, and the Manhattan block distance is the estimate.
 * The public path searches a RoutingGridView with object maps. The package path searches through a
 * GraphObservationWorkspace, which caches surfaces and edge costs in long-keyed maps across
 * searches under a modeled byte budget, and which checks the grid's revision and step before and
 * after each search. Both paths order the queue by estimated total, then remaining estimate, then
 * x and z, and on equal cost keep the parent that comes first in that point order. Failures are
 * RouteExceptions carrying a code. An exhausted search can yield a ReachabilityCutWitness of the
 * explored source side, which the workspace may retain and later use to report two points as known
 * disconnected.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.network.DynamicRegionalPlanner.UsableCell;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan.Point;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

/**
 * One contour-aware A* for the whole region, with deterministic tie-breaking.
 */
public final class RegionalGridRoutePlanner {
    /**
     * Each block of height difference between neighbouring cells adds 8 to the step. For example,
     * a 16-block step rising 3 blocks costs 16 + 24 = 40. Every step costs at least its block
     * distance, so the Manhattan estimate never exceeds the true remaining cost.
     */
    private static final int RELIEF_COST_PER_BLOCK = 8;
    /**
     * Fixed modeled size charged by admitFact for each cached surface or edge fact, whether the
     * fact is usable or an obstruction.
     */
    private static final long MODELED_OBSERVATION_BYTES = 32L;
    /**
     * Once this many cuts are held, admission of further cuts closes for the workspace's lifetime.
     */
    private static final int MAXIMUM_RETAINED_REACHABILITY_CUTS = 128;
    /**
     * A retained cut is charged 256 plus 16 per point. For example, a 10-point component costs 256
     * + 160 = 416 modeled bytes.
     */
    private static final long MODELED_REACHABILITY_CUT_ENTRY_BYTES = 256L;
    private static final long MODELED_REACHABILITY_CUT_POINT_BYTES = 16L;
    /**
     * Marks a surface that has not been read yet. Real surfaces pass a toIntExact range check and
     * MISSING_SURFACE_Y is Long.MIN_VALUE, so neither can equal this marker.
     */
    private static final long UNOBSERVED_SURFACE_Y = Long.MAX_VALUE;
    /**
     * Edge-cache marker for an edge that has not been looked at yet; it is also the cache maps'
     * default return value.
     */
    private static final long UNOBSERVED_EDGE_COST = Long.MIN_VALUE;
    /**
     * Edge-cache marker for a refused step or a neighbour without terrain. Real costs are the grid
     * step plus non-negative relief, and edgeCost checks that they never equal either marker.
     */
    private static final long UNUSABLE_EDGE_COST = Long.MIN_VALUE + 1L;
    /**
     * Tie-break order for points, x first and then z. The object path's neighbour ordering and
     * parent tie-breaks use it, as does NODE_ORDER on its last key.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER = Comparator
            .comparingInt(RegionalSettlementPlan.Point::x)
            .thenComparingInt(RegionalSettlementPlan.Point::z);
    /**
     * Lowest estimated total first. On a tie, the node with the smaller remaining estimate (nearer
     * the target) wins, and then point order decides, so the poll order is total and repeatable.
     */
    private static final Comparator<Node> NODE_ORDER = Comparator
            .comparingLong(Node::estimatedTotalCost)
            .thenComparingLong(Node::remainingCost)
            .thenComparing(Node::point, POINT_ORDER);
    /**
     * Same ordering as NODE_ORDER for packed keys: x and z are decoded from the key, because raw
     * key order differs for negative z.
     */
    private static final Comparator<ObservedNode> OBSERVED_NODE_ORDER = Comparator
            .comparingLong(ObservedNode::estimatedTotalCost)
            .thenComparingLong(ObservedNode::remainingCost)
            .thenComparingInt(node -> keyX(node.pointKey()))
            .thenComparingInt(node -> keyZ(node.pointKey()));

    /**
     * Static utility; it is not instantiated.
     */
    private RegionalGridRoutePlanner() {}

    /** The topology only, without requiring terrain geometry. */
    public interface RoutingGridView {
        /**
         * Explicit terrain absence. The workspace path treats an endpoint with this value as
         * outside the grid, and an edge to such a point as unusable.
         */
        long MISSING_SURFACE_Y = Long.MIN_VALUE;

        /**
         * Both planners reject any value outside 8..512 before searching.
         */
        int gridStepBlocks();
        /** Returns a usable geometric cell; invalid geometry and missing terrain are one opaque absence. */
        UsableCell sample(Point point);

        /** Topology consulted by A* for each step. */
        default boolean allowsStep(Point from, Point to) {
            // By default every step is allowed, and only sample decides whether a cell exists.
            return true;
        }

        /**
         * Primitive overload called by the workspace path. By default it boxes both ends into
         * Points and delegates, so an implementation that overrides only the Point form still
         * governs both paths.
         */
        default boolean allowsStep(int fromX, int fromZ, int toX, int toZ) {
            return allowsStep(new Point(fromX, fromZ), new Point(toX, toZ));
        }

        /** Opaque revision consumed by observation workspaces. No revision is reserved. */
        default long routingAuthorityRevision() { return 0L; }

        /** Raw dynamic surface; {@link #MISSING_SURFACE_Y} means explicit terrain absence. */
        default long sampleSurfaceY(int x, int z) {
            // Default derivation from sample: a null cell reads as MISSING_SURFACE_Y, otherwise
            // the cell's surface height is used.
            UsableCell cell = sample(new Point(x, z));
            return cell == null ? MISSING_SURFACE_Y : cell.surfaceY();
        }

        /** Topological-component certificates for weighted anchors; null means unavailable. */
        default CertifiedSiteComponents certifiedSiteComponents(List<UsableCell> usableCells, int gridStepBlocks, int observedAttemptId) {
            // Default means certificates are unavailable.
            return null;
        }

        default RouteSeal seal(Route accepted) {
            // Default seal accepts the route unchanged with no rejected nodes.
            return RouteSeal.accepted(accepted);
        }
    }

    /** Marker for grids whose exhausted searches yield a reachability cut. */
    public interface MonotoneUndirectedRoutingGridView extends RoutingGridView {}

    /** Live authority whose revision and step are checked around each observed search. */
    public interface RevisionStableUndirectedRoutingGridView extends MonotoneUndirectedRoutingGridView {}

    /**
     * Zero cut budget: any cut costs at least 256 modeled bytes, so the first retain attempt
     * closes cut admission without storing anything.
     */
    static GraphObservationWorkspace observations(RevisionStableUndirectedRoutingGridView grid,
                                                  long maximumModeledBytes) {
        return observations(grid, maximumModeledBytes, 0L);
    }

    static GraphObservationWorkspace observations(RevisionStableUndirectedRoutingGridView grid,
                                                  long maximumModeledBytes,
                                                  long maximumReachabilityCutModeledBytes) {
        // The workspace captures the grid's revision and step now, and every later check compares
        // against these captured values.
        return new GraphObservationWorkspace(grid, maximumModeledBytes, maximumReachabilityCutModeledBytes);
    }

    /** Lookup over the retained reachability cuts; without a splitting cut it answers false. */
    static boolean knownDisconnected(GraphObservationWorkspace observations, Point first, Point second) {
        // The authority is checked before and after the lookup, so an answer computed while the
        // grid changed is thrown away rather than returned.
        Objects.requireNonNull(observations, "regional route observations");
        Objects.requireNonNull(first, "regional route first cut endpoint");
        Objects.requireNonNull(second, "regional route second cut endpoint");
        observations.requireCurrentAuthority();
        boolean known;
        try {
            known = observations.knownDisconnected(first, second);
        } finally {
            observations.requireCurrentAuthority();
        }
        // The lookup and hit counters move only after both authority checks have passed.
        observations.recordReachabilityCutLookup(known);
        return known;
    }

    /** Keeps exhausted source-side area only under an explicit workspace budget. */
    static Route planRetainingCompleteSourceComponent(GraphObservationWorkspace observations,
                                                      Point start,
                                                      Point target,
                                                      int maximumExpansions) {
        // Same search as plan. The difference is that an exhausted failure offers its source
        // component to the workspace before the exception is rethrown.
        try {
            return plan(observations, start, target, maximumExpansions);
        } catch (RouteException exception) {
            if (exception.code() == RouteFailureCode.NO_USABLE_ROUTE) {
                // The workspace plan always attaches a witness to NO_USABLE_ROUTE, so a null here
                // is an internal error. Whether the cut is actually kept depends on the count and
                // byte budgets.
                observations.retainCompleteSourceComponent(Objects.requireNonNull(
                        exception.reachabilityCutWitness(), "exhausted regional route lost its reachability cut"));
            }
            // If the grid changed during retention, the authority exception replaces the route
            // failure. Other failure codes are rethrown untouched.
            observations.requireCurrentAuthority();
            throw exception;
        }
    }

    static Route plan(GraphObservationWorkspace observations,
                      Point start,
                      Point target,
                      int maximumExpansions) {
        Objects.requireNonNull(observations, "regional route observations");
        Objects.requireNonNull(start, "regional route start");
        Objects.requireNonNull(target, "regional route target");
        // Uses the step captured when the workspace was built, not the grid's current step.
        // requireCurrentAuthority enforces that the two still match.
        int gridStepBlocks = observations.gridStepBlocks;
        // Equal endpoints, steps outside 8..512 and budgets outside 1..65536 are rejected before
        // any grid access.
        if (gridStepBlocks < 8 || gridStepBlocks > 512 || start.equals(target)
                || maximumExpansions < 1 || maximumExpansions > 65_536) {
            throw new IllegalArgumentException("invalid regional route request");
        }

        // Paired with the finally block below. A revision or step change during the search turns
        // even a found route or a RouteException into RoutingAuthorityChangedException.
        observations.requireCurrentAuthority();
        try {
            // Per-search record of every surface height this search has read. It pins each value,
            // so reconstruction sees the same heights even when the shared cache was full and
            // refused to store them.
            Long2LongOpenHashMap searchSurfaces = new Long2LongOpenHashMap();
            searchSurfaces.defaultReturnValue(UNOBSERVED_SURFACE_Y);
            long startSurfaceValue = observations.surfaceY(searchSurfaces, start.x(), start.z());
            long targetSurfaceValue = observations.surfaceY(searchSurfaces, target.x(), target.z());
            // A missing endpoint fails with zero expansions, before the search is counted as
            // observed.
            if (startSurfaceValue == RoutingGridView.MISSING_SURFACE_Y
                    || targetSurfaceValue == RoutingGridView.MISSING_SURFACE_Y) {
                throw new RouteException(RouteFailureCode.ENDPOINT_OUTSIDE_USABLE_GRID,
                        0, maximumExpansions, start, target, null);
            }
            // Counted only once both endpoints have terrain.
            observations.recordObservedAStarSearch();

            // Best known cost per packed point; the Long.MAX_VALUE default makes undiscovered
            // points lose every comparison. Its key set is every discovered point, and it becomes
            // the source component when the search exhausts.
            Long2LongOpenHashMap costByPoint = new Long2LongOpenHashMap();
            costByPoint.defaultReturnValue(Long.MAX_VALUE);
            // This map has no useful default, so callers test containsKey before reading it.
            Long2LongOpenHashMap parentByPoint = new Long2LongOpenHashMap();
            PriorityQueue<ObservedNode> queue = new PriorityQueue<>(OBSERVED_NODE_ORDER);
            long startKey = pointKey(start.x(), start.z());
            long targetKey = pointKey(target.x(), target.z());
            long heuristic = heuristic(start, target);
            costByPoint.put(startKey, 0L);
            queue.add(new ObservedNode(startKey, 0L, heuristic));

            int expansions = 0;
            while (!queue.isEmpty()) {
                ObservedNode node = queue.remove();
                // Lazy deletion: a point may sit in the queue several times, and only an entry
                // whose cost still matches the best known cost is expanded.
                if (node.cost() != costByPoint.get(node.pointKey())) continue;
                expansions++;
                // The counter includes the expansion being attempted. With a budget of 1, the
                // start expands, and the next live pop throws with expansions = 2.
                if (expansions > maximumExpansions) {
                    throw new RouteException(RouteFailureCode.EXPANSION_BUDGET_EXCEEDED, expansions, maximumExpansions,
                            start, target, null);
                }
                // The goal is tested on removal, not on insertion. With an admissible estimate,
                // the cost at removal is the final shortest cost.
                if (node.pointKey() == targetKey) {
                    return route(gridStepBlocks, searchSurfaces, parentByPoint,
                            startKey, targetKey, node.cost(), expansions);
                }

                int currentX = keyX(node.pointKey());
                int currentZ = keyZ(node.pointKey());
                // A point enters the queue only over a usable edge, whose neighbour surface was
                // read and pinned as present, so this read hits searchSurfaces and fits an int.
                int currentSurfaceY = Math.toIntExact(observations.surfaceY(searchSurfaces, currentX, currentZ));
                // Neighbours are tried as -x, -z, +z, +x, which is POINT_ORDER for the four
                // offsets and matches the object path's sorted order. Long arithmetic keeps
                // offsets near the int limits from wrapping.
                relaxObservedNeighbour(observations, searchSurfaces, costByPoint, parentByPoint, queue,
                        node, target, currentSurfaceY, (long) currentX - gridStepBlocks, currentZ);
                relaxObservedNeighbour(observations, searchSurfaces, costByPoint, parentByPoint, queue,
                        node, target, currentSurfaceY, currentX, (long) currentZ - gridStepBlocks);
                relaxObservedNeighbour(observations, searchSurfaces, costByPoint, parentByPoint, queue,
                        node, target, currentSurfaceY, currentX, (long) currentZ + gridStepBlocks);
                relaxObservedNeighbour(observations, searchSurfaces, costByPoint, parentByPoint, queue,
                        node, target, currentSurfaceY, (long) currentX + gridStepBlocks, currentZ);
            }
            // The queue is empty, so every discovered point was reached from the start without
            // reaching the target. The factory verifies the set contains the start and not the
            // target.
            ReachabilityCutWitness cut = ReachabilityCutWitness.fromPrimitiveSourceComponent(costByPoint.keySet(), start, target);
            throw new RouteException(RouteFailureCode.NO_USABLE_ROUTE, expansions, maximumExpansions,
                    start, target, cut);
        } finally {
            // Runs on success and on every exception, so a stale route never leaves this method.
            observations.requireCurrentAuthority();
        }
    }

    /**
     * Indexes the zone cells by point; if two cells share a point, the later one wins. The
     * anonymous view keeps the default allowsStep and is not a MonotoneUndirectedRoutingGridView,
     * so an exhausted search here carries no cut.
     */
    public static Route plan(DynamicRegionalPlanner.ZoneGrid grid, Point start, Point target, int maximumExpansions) {
        Objects.requireNonNull(grid, "regional route grid");
        Map<Point, UsableCell> cellsByPoint = new HashMap<>(grid.cells().size() * 2);
        for (UsableCell cell : grid.cells()) {
            cellsByPoint.put(cell.point(), cell);
        }
        return plan(new RoutingGridView() {
            @Override
            public int gridStepBlocks() {
                return grid.gridStepBlocks();
            }

            @Override
            public UsableCell sample(Point point) {
                return cellsByPoint.get(point);
            }
        }, start, target, maximumExpansions);
    }

    /**
     * Object-keyed A* over any RoutingGridView. Cost, tie-breaking and failure codes match the
     * workspace path, but nothing is cached beyond this call and no authority checks are made.
     */
    public static Route plan(RoutingGridView grid, Point start, Point target, int maximumExpansions) {
        Objects.requireNonNull(grid, "regional route grid");
        Objects.requireNonNull(start, "regional route start");
        Objects.requireNonNull(target, "regional route target");
        int gridStepBlocks = grid.gridStepBlocks();
        if (gridStepBlocks < 8 || gridStepBlocks > 512 || start.equals(target)
                || maximumExpansions < 1 || maximumExpansions > 65_536) {
            throw new IllegalArgumentException("invalid regional route request");
        }
        // Per-search sample memo. It also stores null results, so each point is sampled from the
        // grid at most once per search.
        Map<Point, UsableCell> usableCells = new HashMap<>();
        UsableCell startCell = sample(grid, usableCells, start);
        UsableCell targetCell = sample(grid, usableCells, target);
        if (startCell == null || targetCell == null) {
            throw new RouteException(RouteFailureCode.ENDPOINT_OUTSIDE_USABLE_GRID,
                    0, maximumExpansions, start, target, null);
        }

        Map<Point, Long> costByPoint = new HashMap<>();
        Map<Point, Point> parentByPoint = new HashMap<>();
        PriorityQueue<Node> queue = new PriorityQueue<>(NODE_ORDER);
        long heuristic = heuristic(start, target);
        costByPoint.put(start, 0L);
        queue.add(new Node(start, 0L, heuristic));

        int expansions = 0;
        while (!queue.isEmpty()) {
            Node node = queue.remove();
            // Lazy deletion as in the workspace path: entries whose cost no longer matches the
            // best known cost are skipped.
            if (node.cost() != costByPoint.getOrDefault(node.point(), Long.MAX_VALUE)) continue;
            expansions++;
            // The count includes the expansion being attempted, so a budget of N allows exactly N
            // live expansions.
            if (expansions > maximumExpansions) {
                throw new RouteException(RouteFailureCode.EXPANSION_BUDGET_EXCEEDED, expansions, maximumExpansions,
                        start, target, null);
            }
            if (node.point().equals(target)) {
                return route(gridStepBlocks, usableCells, parentByPoint, start, target, node.cost(), expansions);
            }

            // Neighbours arrive in POINT_ORDER. allowsStep is checked before sampling, so a
            // refused step never samples its neighbour.
            for (Point neighbour : neighbours(node.point(), gridStepBlocks)) {
                if (!grid.allowsStep(node.point(), neighbour)) continue;
                UsableCell neighbourCell = sample(grid, usableCells, neighbour);
                if (neighbourCell == null) continue;
                // The current node was reached through a non-null sample (or is the checked
                // start), so its memo entry is present.
                UsableCell nodeCell = usableCells.get(node.point());
                // Example: surfaces 70 and 64 give relief 6 × 8 = 48, and with step 16 the
                // tentative cost is the node cost + 64. Overflow throws ArithmeticException
                // instead of wrapping.
                long relief = Math.abs(neighbourCell.surfaceY() - nodeCell.surfaceY()) * (long) RELIEF_COST_PER_BLOCK;
                long tentative = Math.addExact(node.cost(), Math.addExact(gridStepBlocks, relief));
                long existing = costByPoint.getOrDefault(neighbour, Long.MAX_VALUE);
                // On an equal cost, the parent earlier in POINT_ORDER wins. When the neighbour has
                // no parent yet, the default compares the node with itself, giving 0, so a tie
                // alone does not count as an improvement.
                boolean improves = tentative < existing
                        || (tentative == existing && POINT_ORDER.compare(node.point(),
                        parentByPoint.getOrDefault(neighbour, node.point())) < 0);
                if (improves) {
                    costByPoint.put(neighbour, tentative);
                    parentByPoint.put(neighbour, node.point());
                    long neighbourHeuristic = heuristic(neighbour, target);
                    queue.add(new Node(neighbour, tentative, neighbourHeuristic));
                }
            }
        }
        // A cut is built only when the grid declares itself a MonotoneUndirectedRoutingGridView.
        // Other grids fail with a null witness.
        ReachabilityCutWitness cut = grid instanceof MonotoneUndirectedRoutingGridView
                ? ReachabilityCutWitness.fromCompleteSourceComponent(costByPoint.keySet(), start, target) : null;
        throw new RouteException(RouteFailureCode.NO_USABLE_ROUTE, expansions, maximumExpansions,
                start, target, cut);
    }

    /**
     * Primitive counterpart of the object path's inner loop: it costs one step, compares it with
     * the best known cost, and queues the neighbour when it improves.
     */
    private static void relaxObservedNeighbour(GraphObservationWorkspace observations,
                                               Long2LongOpenHashMap searchSurfaces,
                                               Long2LongOpenHashMap costByPoint,
                                               Long2LongOpenHashMap parentByPoint,
                                               PriorityQueue<ObservedNode> queue,
                                               ObservedNode currentNode,
                                               Point target,
                                               int currentSurfaceY,
                                               long neighbourX,
                                               long neighbourZ) {
        // Offsets beyond the int range have no grid point and are dropped silently.
        if (neighbourX < Integer.MIN_VALUE || neighbourX > Integer.MAX_VALUE
                || neighbourZ < Integer.MIN_VALUE || neighbourZ > Integer.MAX_VALUE) {
            return;
        }
        int x = (int) neighbourX;
        int z = (int) neighbourZ;
        // Returns a cached or freshly computed cost. UNUSABLE_EDGE_COST covers both refused steps
        // and neighbours without terrain.
        long edgeCost = observations.edgeCost(
                searchSurfaces, keyX(currentNode.pointKey()), keyZ(currentNode.pointKey()), x, z, currentSurfaceY);
        if (edgeCost == UNUSABLE_EDGE_COST) return;

        long neighbourKey = pointKey(x, z);
        long tentative = Math.addExact(currentNode.cost(), edgeCost);
        long existing = costByPoint.get(neighbourKey);
        // With no parent recorded, the current node stands in, so the tie test compares it with
        // itself and cannot succeed.
        long parentKey = parentByPoint.containsKey(neighbourKey)
                ? parentByPoint.get(neighbourKey) : currentNode.pointKey();
        boolean improves = tentative < existing
                || (tentative == existing
                && comparePointKeys(currentNode.pointKey(), parentKey) < 0);
        if (!improves) return;

        costByPoint.put(neighbourKey, tentative);
        parentByPoint.put(neighbourKey, currentNode.pointKey());
        queue.add(new ObservedNode(neighbourKey, tentative,
                heuristic(x, z, target)));
    }

    private static UsableCell sample(RoutingGridView grid,
                                     Map<Point, UsableCell> memo,
                                     Point point) {
        // containsKey is needed because absent cells are memoised as null, and get alone cannot
        // tell "absent" from "not sampled".
        if (memo.containsKey(point)) return memo.get(point);
        UsableCell cell = grid.sample(point);
        memo.put(point, cell);
        return cell;
    }

    private static Route route(int gridStepBlocks,
                               Map<Point, UsableCell> usableCells,
                               Map<Point, Point> parentByPoint,
                               Point start,
                               Point target,
                               long weightedCost,
                               int expansions) {
        // Walks parents from the target back to the start; addFirst leaves the deque in
        // start-to-target order.
        ArrayDeque<Point> reversed = new ArrayDeque<>();
        Point current = target;
        reversed.addFirst(current);
        while (!current.equals(start)) {
            current = parentByPoint.get(current);
            // Every expanded point except the start has a parent, so a null here means the maps
            // are inconsistent.
            if (current == null) throw new IllegalStateException("regional A* parent chain broke");
            reversed.addFirst(current);
        }
        List<Point> centerLine = List.copyOf(reversed);
        // Every point on the path was sampled non-null, so each memo lookup yields a cell.
        List<Integer> naturalFirstAirY = centerLine.stream()
                .map(point -> usableCells.get(point).surfaceY())
                .toList();
        // Length is the step times the number of steps. For example, 4 points at step 16 give 48
        // blocks, and the weighted cost is at least that.
        return new Route(centerLine, naturalFirstAirY, Math.multiplyExact(gridStepBlocks, centerLine.size() - 1),
                weightedCost, expansions);
    }

    /**
     * Packed-key reconstruction. Heights come only from the per-search surface map, so they are
     * the exact values the search costed.
     */
    private static Route route(int gridStepBlocks,
                               Long2LongOpenHashMap surfaceByPoint,
                               Long2LongOpenHashMap parentByPoint,
                               long startKey,
                               long targetKey,
                               long weightedCost,
                               int expansions) {
        // The list is built target-first and read backwards below to emit start-first order.
        LongArrayList reversed = new LongArrayList();
        long current = targetKey;
        reversed.add(current);
        while (current != startKey) {
            if (!parentByPoint.containsKey(current)) {
                throw new IllegalStateException("regional A* parent chain broke");
            }
            current = parentByPoint.get(current);
            reversed.add(current);
        }
        List<Point> centerLine = new ArrayList<>(reversed.size());
        List<Integer> naturalFirstAirY = new ArrayList<>(reversed.size());
        for (int index = reversed.size() - 1; index >= 0; index--) {
            long pointKey = reversed.getLong(index);
            centerLine.add(new Point(keyX(pointKey), keyZ(pointKey)));
            long surfaceY = surfaceByPoint.get(pointKey);
            // Every route point had its surface pinned while it was relaxed, so a marker value
            // here means the search maps are inconsistent.
            if (surfaceY == UNOBSERVED_SURFACE_Y || surfaceY == RoutingGridView.MISSING_SURFACE_Y) {
                throw new IllegalStateException("regional A* route lost an observed surface height");
            }
            naturalFirstAirY.add(Math.toIntExact(surfaceY));
        }
        return new Route(List.copyOf(centerLine), List.copyOf(naturalFirstAirY),
                Math.multiplyExact(gridStepBlocks, centerLine.size() - 1), weightedCost, expansions);
    }

    /**
     * The up-to-four axis neighbours, sorted by POINT_ORDER so the expansion order does not depend
     * on insertion order.
     */
    private static List<Point> neighbours(Point point, int gridStepBlocks) {
        ArrayList<Point> neighbours = new ArrayList<>(4);
        addNeighbour(neighbours, (long) point.x() - gridStepBlocks, point.z());
        addNeighbour(neighbours, (long) point.x() + gridStepBlocks, point.z());
        addNeighbour(neighbours, point.x(), (long) point.z() - gridStepBlocks);
        addNeighbour(neighbours, point.x(), (long) point.z() + gridStepBlocks);
        neighbours.sort(POINT_ORDER);
        return neighbours;
    }

    private static void addNeighbour(List<Point> neighbours, long x, long z) {
        // Drops offsets outside the int range instead of letting the cast wrap.
        if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE
                || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE) return;
        neighbours.add(new Point((int) x, (int) z));
    }

    /**
     * Manhattan distance in blocks, computed in long to avoid overflow. For example, (0,0) to
     * (32,-16) gives 48.
     */
    private static long heuristic(Point from, Point to) {
        return Math.abs((long) from.x() - to.x()) + Math.abs((long) from.z() - to.z());
    }

    private static long heuristic(int x, int z, Point target) {
        return Math.abs((long) x - target.x()) + Math.abs((long) z - target.z());
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
     * sign-extending over x. For example, x = 1, z = -1 gives 0x00000001FFFFFFFF.
     */
    private static long pointKey(int x, int z) {
        return ((long) x << 32) | (z & 0xffff_ffffL);
    }

    /**
     * The arithmetic shift restores x's sign.
     */
    private static int keyX(long key) { return (int) (key >> 32); }

    /**
     * Truncation restores z's sign from the low 32 bits.
     */
    private static int keyZ(long key) { return (int) key; }

    /**
     * Decodes both keys before comparing, because comparing raw keys would put z = -1 after z = 0
     * for the same x.
     */
    private static int comparePointKeys(long first, long second) {
        int byX = Integer.compare(keyX(first), keyX(second));
        return byX != 0 ? byX : Integer.compare(keyZ(first), keyZ(second));
    }

    /** Closed reason set for route failures. */
    public enum RouteFailureCode { ENDPOINT_OUTSIDE_USABLE_GRID, EXPANSION_BUDGET_EXCEEDED, NO_USABLE_ROUTE }

    /** Route failure carrying its reason code and expansion counts. */
    public static final class RouteException extends IllegalStateException {
        /**
         * Failure reason; it is also the first part of the message.
         */
        private final RouteFailureCode code;
        private final int expansions;
        private final int maximumExpansions;
        /**
         * Source component of an exhausted search; null for every other failure and for grids that
         * give no cut.
         */
        private final ReachabilityCutWitness reachabilityCutWitness;

        private RouteException(RouteFailureCode code,
                               int expansions,
                               int maximumExpansions,
                               Point start,
                               Point target,
                               ReachabilityCutWitness reachabilityCutWitness) {
            // Message format is CODE: from=x,z; to=x,z; expansions=n/max.
            super(Objects.requireNonNull(code, "route failure code").name()
                    + ": from=" + start.x() + "," + start.z()
                    + "; to=" + target.x() + "," + target.z()
                    + "; expansions=" + expansions + "/" + maximumExpansions);
            this.code = code;
            this.expansions = expansions;
            this.maximumExpansions = maximumExpansions;
            // A cut is accepted only on NO_USABLE_ROUTE; null is allowed for every code.
            if (reachabilityCutWitness != null && code != RouteFailureCode.NO_USABLE_ROUTE) {
                throw new IllegalArgumentException("only an exhausted no-route failure may carry a reachability cut");
            }
            this.reachabilityCutWitness = reachabilityCutWitness;
        }

        public RouteFailureCode code() { return code; }
        public int expansions() { return expansions; }
        public int maximumExpansions() { return maximumExpansions; }
        public ReachabilityCutWitness reachabilityCutWitness() { return reachabilityCutWitness; }
    }

    /** Fail-closed marker rather than a stale route from a changed routing authority. */
    static final class RoutingAuthorityChangedException extends IllegalStateException {
        /**
         * Reports both the captured and the observed revision and step.
         */
        private RoutingAuthorityChangedException(long firstRevision,
                                                 long secondRevision,
                                                 int firstGridStep,
                                                 int secondGridStep) {
            super("regional routing observation authority changed: revision="
                    + firstRevision + "->" + secondRevision
                    + "; step=" + firstGridStep + "->" + secondGridStep);
        }
    }

    /**
     * Finished route: start-to-target grid points, the surface height at each point, the length in
     * blocks, the weighted A* cost and the expansion count.
     */
    public record Route(List<Point> centerLine,
                        List<Integer> naturalFirstAirY,
                        int centerlineLengthBlocks,
                        long weightedCost,
                        int expansions) {
        public Route {
            // Null lists become empty and then fail the size check below; non-null lists are
            // copied to immutable lists.
            centerLine = centerLine == null ? List.of() : List.copyOf(centerLine);
            naturalFirstAirY = naturalFirstAirY == null ? List.of() : List.copyOf(naturalFirstAirY);
            // At least two points, one height per point, positive length, a weighted cost no lower
            // than the length, and at least one expansion.
            if (centerLine.size() < 2 || naturalFirstAirY.size() != centerLine.size()
                    || centerlineLengthBlocks <= 0 || weightedCost < centerlineLengthBlocks
                    || expansions < 1) {
                throw new IllegalArgumentException("invalid regional grid route");
            }
            // Consecutive points must share x or z; the step length itself is not checked here.
            for (int index = 1; index < centerLine.size(); index++) {
                Point previous = centerLine.get(index - 1);
                Point next = centerLine.get(index);
                if (previous.x() != next.x() && previous.z() != next.z()) {
                    throw new IllegalArgumentException("regional route contains a diagonal step");
                }
            }
        }
    }

    /**
     * Modeled ledger for the revision-scoped A* observation payload. Every
     * cached fact, obstructions included, costs one fixed modeled size.
     */
    static final class GraphObservationWorkspace {
        private final RevisionStableUndirectedRoutingGridView grid;
        private final int gridStepBlocks;
        private final long routingRevision;
        private final long maximumModeledBytes;
        private final long maximumReachabilityCutModeledBytes;
        /**
         * Surface cache shared by all searches on this workspace; it also stores
         * MISSING_SURFACE_Y, so a known absence is not re-sampled.
         */
        private final Long2LongOpenHashMap surfaceByPoint = new Long2LongOpenHashMap();
        /**
         * Each horizontal edge is keyed by its lower-x endpoint, and each vertical edge by its
         * lower-z endpoint, so both directions of a step share one entry.
         */
        private final Long2LongOpenHashMap horizontalCostByLowerPoint = new Long2LongOpenHashMap();
        private final Long2LongOpenHashMap verticalCostByLowerPoint = new Long2LongOpenHashMap();
        /**
         * Retained cuts in admission order; duplicates are kept out by equals.
         */
        private final ArrayList<ReachabilityCutWitness> completeSourceComponents = new ArrayList<>();
        /**
         * Sum of MODELED_OBSERVATION_BYTES over every admitted surface and edge fact.
         */
        private long modeledPayloadBytes;
        private long reachabilityCutModeledPayloadBytes;
        private long reachabilityCutLookups;
        private long reachabilityCutHits;
        private long observedAStarSearches;
        /**
         * Closes permanently on the first fact that would exceed the budget; searches still run
         * after that, but they only fill their own per-search maps.
         */
        private boolean admissionOpen = true;
        private boolean reachabilityCutAdmissionOpen = true;

        private GraphObservationWorkspace(RevisionStableUndirectedRoutingGridView grid,
                                          long maximumModeledBytes,
                                          long maximumReachabilityCutModeledBytes) {
            this.grid = Objects.requireNonNull(grid, "revision-stable routing grid");
            if (maximumModeledBytes < 0L || maximumReachabilityCutModeledBytes < 0L) {
                throw new IllegalArgumentException("regional graph-workspace payload limits must be non-negative");
            }
            this.gridStepBlocks = grid.gridStepBlocks();
            this.routingRevision = grid.routingAuthorityRevision();
            this.maximumModeledBytes = maximumModeledBytes;
            this.maximumReachabilityCutModeledBytes = maximumReachabilityCutModeledBytes;
            this.surfaceByPoint.defaultReturnValue(UNOBSERVED_SURFACE_Y);
            this.horizontalCostByLowerPoint.defaultReturnValue(UNOBSERVED_EDGE_COST);
            this.verticalCostByLowerPoint.defaultReturnValue(UNOBSERVED_EDGE_COST);
        }

        /**
         * Counters and sizes exposed for inspection; nothing in these accessors alters state.
         */
        long modeledPayloadBytes() { return modeledPayloadBytes; }
        int cachedSurfaceCount() { return surfaceByPoint.size(); }
        int cachedEdgeCount() {
            return Math.addExact(horizontalCostByLowerPoint.size(),
                    verticalCostByLowerPoint.size());
        }
        int retainedReachabilityCutCount() { return completeSourceComponents.size(); }
        long reachabilityCutModeledPayloadBytes() { return reachabilityCutModeledPayloadBytes; }
        long reachabilityCutLookups() { return reachabilityCutLookups; }
        long reachabilityCutHits() { return reachabilityCutHits; }
        long observedAStarSearches() { return observedAStarSearches; }

        /**
         * A retained cut separates the pair when it contains exactly one of the two points.
         */
        private boolean knownDisconnected(Point first, Point second) {
            for (ReachabilityCutWitness witness : completeSourceComponents) {
                if (witness.contains(first) != witness.contains(second)) return true;
            }
            return false;
        }

        private void recordReachabilityCutLookup(boolean hit) {
            // Saturating counters: they stop at Long.MAX_VALUE instead of wrapping negative.
            if (reachabilityCutLookups != Long.MAX_VALUE) reachabilityCutLookups++;
            if (hit && reachabilityCutHits != Long.MAX_VALUE) reachabilityCutHits++;
        }

        private void recordObservedAStarSearch() {
            if (observedAStarSearches != Long.MAX_VALUE) observedAStarSearches++;
        }

        private void retainCompleteSourceComponent(ReachabilityCutWitness witness) {
            // Duplicate cuts and a closed admission are ignored without error.
            if (completeSourceComponents.contains(witness) || !reachabilityCutAdmissionOpen) return;
            // The count cap is checked before the byte budget; either one closes admission for
            // good.
            if (completeSourceComponents.size() >= MAXIMUM_RETAINED_REACHABILITY_CUTS) {
                reachabilityCutAdmissionOpen = false;
                return;
            }
            // Example: a 3-point cut costs 256 + 48 = 304; with 1000 bytes already used and a
            // 1200-byte limit, 1304 exceeds the limit and admission closes.
            long cutBytes = Math.addExact(MODELED_REACHABILITY_CUT_ENTRY_BYTES,
                    Math.multiplyExact(MODELED_REACHABILITY_CUT_POINT_BYTES, witness.pointCount()));
            long nextBytes = Math.addExact(reachabilityCutModeledPayloadBytes, cutBytes);
            if (nextBytes > maximumReachabilityCutModeledBytes) {
                reachabilityCutAdmissionOpen = false;
                return;
            }
            completeSourceComponents.add(witness);
            reachabilityCutModeledPayloadBytes = nextBytes;
        }

        /**
         * Reads in order: this search's pinned map, then the shared cache, then the grid. Whatever
         * is found is pinned, so repeated reads in one search stay equal.
         */
        private long surfaceY(Long2LongOpenHashMap pendingSurfaces, int x, int z) {
            long key = pointKey(x, z);
            long pending = pendingSurfaces.get(key);
            if (pending != UNOBSERVED_SURFACE_Y) return pending;
            long cached = surfaceByPoint.get(key);
            if (cached == UNOBSERVED_SURFACE_Y) {
                long raw = grid.sampleSurfaceY(x, z);
                // Only a range check: any non-missing height outside int throws
                // ArithmeticException, and the result is discarded.
                if (raw != RoutingGridView.MISSING_SURFACE_Y) Math.toIntExact(raw);
                // The fact is cached only if the budget admits it; the value is returned and
                // pinned either way.
                if (admitFact()) surfaceByPoint.put(key, raw);
                cached = raw;
            }
            pendingSurfaces.put(key, cached);
            return cached;
        }

        private long edgeCost(Long2LongOpenHashMap pendingSurfaces,
                              int currentX,
                              int currentZ,
                              int neighbourX,
                              int neighbourZ,
                              int currentSurfaceY) {
            // Same z means an x step, which is stored in the horizontal cache.
            boolean horizontal = currentZ == neighbourZ;
            long lowerKey = horizontal
                    ? pointKey(Math.min(currentX, neighbourX), currentZ)
                    : pointKey(currentX, Math.min(currentZ, neighbourZ));
            Long2LongOpenHashMap cache = horizontal
                    ? horizontalCostByLowerPoint : verticalCostByLowerPoint;
            long cached = cache.get(lowerKey);
            // For a cached usable edge the neighbour surface is still read, so it is pinned for
            // this search's reconstruction; a cached usable edge whose neighbour now reads as
            // missing throws.
            if (cached != UNOBSERVED_EDGE_COST) {
                if (cached != UNUSABLE_EDGE_COST
                        && surfaceY(pendingSurfaces, neighbourX, neighbourZ) == RoutingGridView.MISSING_SURFACE_Y) {
                    throw new IllegalStateException("cached regional edge lost its endpoint surface");
                }
                return cached;
            }

            // allowsStep is consulted before the neighbour surface, so a refused step never
            // samples terrain. The refusal is cached like any other fact.
            if (!grid.allowsStep(currentX, currentZ, neighbourX, neighbourZ)) {
                cacheEdge(cache, lowerKey, UNUSABLE_EDGE_COST);
                return UNUSABLE_EDGE_COST;
            }
            long neighbourSurfaceValue = surfaceY(pendingSurfaces, neighbourX, neighbourZ);
            // A neighbour without terrain makes the edge unusable, and that result is cached.
            if (neighbourSurfaceValue == RoutingGridView.MISSING_SURFACE_Y) {
                cacheEdge(cache, lowerKey, UNUSABLE_EDGE_COST);
                return UNUSABLE_EDGE_COST;
            }
            int neighbourSurfaceY = Math.toIntExact(neighbourSurfaceValue);
            // Same relief rule as the object path. For example, surfaces 64 and 67 with step 32
            // cost 32 + 24 = 56.
            long relief = Math.abs(neighbourSurfaceY - currentSurfaceY) * (long) RELIEF_COST_PER_BLOCK;
            long cost = Math.addExact(gridStepBlocks, relief);
            // Keeps a computed cost from ever being read back as one of the two edge-cache
            // markers.
            if (cost == UNUSABLE_EDGE_COST || cost == UNOBSERVED_EDGE_COST) {
                throw new IllegalStateException("regional edge cost aliases an observation marker");
            }
            cacheEdge(cache, lowerKey, cost);
            return cost;
        }

        private void cacheEdge(Long2LongOpenHashMap cache, long pointKey, long value) {
            // When the budget is exhausted the cost is still returned to the caller; it simply is
            // not remembered.
            if (admitFact()) cache.put(pointKey, value);
        }

        private boolean admitFact() {
            if (!admissionOpen) return false;
            // Every fact costs the same 32 modeled bytes. With a 64-byte limit, two facts fit and
            // the third closes admission.
            long nextPayloadBytes = Math.addExact(modeledPayloadBytes, MODELED_OBSERVATION_BYTES);
            if (nextPayloadBytes > maximumModeledBytes) {
                admissionOpen = false;
                return false;
            }
            modeledPayloadBytes = nextPayloadBytes;
            return true;
        }

        private void requireCurrentAuthority() {
            long currentRevision = grid.routingAuthorityRevision();
            int currentStep = grid.gridStepBlocks();
            // Either a new revision or a new step invalidates every cached fact, and surfaces this
            // as RoutingAuthorityChangedException.
            if (currentRevision != routingRevision || currentStep != gridStepBlocks) {
                throw new RoutingAuthorityChangedException(routingRevision, currentRevision,
                        gridStepBlocks, currentStep);
            }
        }
    }

    /** Frozen source component of an exhausted search that contains the start but not the target. */
    public static final class ReachabilityCutWitness {
        /**
         * Strictly increasing canonical keys, which binary search relies on.
         */
        private final long[] canonicalPointKeys;
        /**
         * Precomputed from the keys, consistent with equals.
         */
        private final int hashCode;

        private ReachabilityCutWitness(long[] canonicalPointKeys) {
            if (canonicalPointKeys.length == 0) {
                throw new IllegalArgumentException("regional reachability cut needs a non-empty source component");
            }
            // Rejects unsorted or duplicate keys, so every witness holds a sorted set.
            for (int index = 1; index < canonicalPointKeys.length; index++) {
                if (canonicalPointKeys[index - 1] >= canonicalPointKeys[index]) {
                    throw new IllegalArgumentException("regional reachability cut keys must be canonical and unique");
                }
            }
            // Cloned, so the caller's array cannot change the witness afterwards.
            this.canonicalPointKeys = canonicalPointKeys.clone();
            this.hashCode = Arrays.hashCode(this.canonicalPointKeys);
        }

        /**
         * Builds a cut from an object-path key set, sorts it canonically, and verifies that it
         * holds the start but not the target.
         */
        private static ReachabilityCutWitness fromCompleteSourceComponent(Collection<Point> points,
                                                                          Point start,
                                                                          Point target) {
            long[] keys = new long[points.size()];
            int index = 0;
            for (Point point : points) keys[index++] = canonicalPointKey(point.x(), point.z());
            Arrays.sort(keys);
            ReachabilityCutWitness witness = new ReachabilityCutWitness(keys);
            if (!witness.contains(start) || witness.contains(target)) {
                throw new IllegalStateException("exhausted regional source component does not split failed endpoints");
            }
            return witness;
        }

        /**
         * Re-encodes packed search keys canonically before sorting, because packed-key order
         * differs from canonical order for negative z.
         */
        private static ReachabilityCutWitness fromPrimitiveSourceComponent(LongSet pointKeys,
                                                                           Point start,
                                                                           Point target) {
            long[] keys = new long[pointKeys.size()];
            int index = 0;
            for (long pointKey : pointKeys) {
                keys[index++] = canonicalPointKey(keyX(pointKey), keyZ(pointKey));
            }
            Arrays.sort(keys);
            ReachabilityCutWitness witness = new ReachabilityCutWitness(keys);
            if (!witness.contains(start) || witness.contains(target)) {
                throw new IllegalStateException("exhausted regional source component does not split failed endpoints");
            }
            return witness;
        }

        /**
         * Returns a copy, so callers cannot reorder the internal array.
         */
        public long[] canonicalPointKeys() { return canonicalPointKeys.clone(); }
        public int pointCount() { return canonicalPointKeys.length; }

        public boolean contains(Point point) {
            Objects.requireNonNull(point, "regional reachability-cut query point");
            return contains(point.x(), point.z());
        }

        public boolean contains(int x, int z) {
            return Arrays.binarySearch(canonicalPointKeys, canonicalPointKey(x, z)) >= 0;
        }

        static long canonicalPointKey(int x, int z) {
            // Flips z's sign bit so that signed long order matches x-then-z integer order. For
            // example, z = -1 becomes 0x7FFFFFFF and z = 0 becomes 0x80000000, so -1 sorts first.
            return ((long) x << Integer.SIZE) | (((long) z ^ 0x8000_0000L) & 0xffff_ffffL);
        }

        long pointKeyAt(int index) { return canonicalPointKeys[index]; }

        /**
         * Two witnesses are equal when they hold the same point set, which is what lets the
         * workspace skip duplicate cuts.
         */
        @Override public boolean equals(Object other) {
            return this == other || other instanceof ReachabilityCutWitness witness
                    && Arrays.equals(canonicalPointKeys, witness.canonicalPointKeys);
        }
        @Override public int hashCode() { return hashCode; }
    }

    public interface CertifiedSiteComponents {
        /**
         * Id 0 is reserved for cells without a component.
         */
        int MISSING_COMPONENT_ID = 0;

        /** Component id of the cell, or {@link #MISSING_COMPONENT_ID} when it has none. */
        int componentId(int x, int z);

        boolean exhaustive();
    }


    /**
     * Outcome of sealing a route: acceptance or rejection, the rejected nodes, the reason, and
     * whether the authority changed.
     */
    public record RouteSeal(Route route,
                            boolean accepted,
                            List<Point> rejectedNodes,
                            String rejectionReason,
                            boolean authorityChanged) {
        public RouteSeal {
            Objects.requireNonNull(route, "regional route seal route");
            rejectedNodes = rejectedNodes == null ? List.of() : List.copyOf(rejectedNodes);
            rejectionReason = rejectionReason == null ? "" : rejectionReason;
            // Accepted means no rejected nodes, an empty reason and no authority change. Rejected
            // needs at least one node and a non-blank reason.
            if (accepted != rejectedNodes.isEmpty()
                    || (accepted && !rejectionReason.isEmpty())
                    || (accepted && authorityChanged)
                    || (!accepted && rejectionReason.isBlank())) {
                throw new IllegalArgumentException("invalid regional route seal");
            }
        }

        public static RouteSeal accepted(Route route) {
            return new RouteSeal(route, true, List.of(), "", false);
        }

        public static RouteSeal rejected(Route route,
                                         List<Point> rejectedNodes,
                                         String rejectionReason,
                                         boolean authorityChanged) {
            return new RouteSeal(route, false, rejectedNodes, rejectionReason, authorityChanged);
        }
    }

    /**
     * Object-path queue entry: cost so far plus the Manhattan estimate to the target.
     */
    private record Node(Point point, long cost, long remainingCost) {
        private long estimatedTotalCost() { return cost + remainingCost; }
    }
    /**
     * Same as Node with the point packed by pointKey.
     */
    private record ObservedNode(long pointKey, long cost, long remainingCost) {
        private long estimatedTotalCost() { return cost + remainingCost; }
    }
}

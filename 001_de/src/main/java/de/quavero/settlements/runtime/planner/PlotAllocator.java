/*
 * Chooses building plots on off-road grid cells next to road cells, deterministically from a seed.
 * Each road cell lists its non-road neighbours as candidates, ranked by a seeded hash, and roads
 * are visited from fewest open sides upward. An augmenting-path matching gives roads distinct
 * cells, up to the smaller of the building cap and the road count. Free slots are then filled from
 * still-unused cells, keeping each cell's best-ranked candidate. Exact-city mode finally adds any
 * remaining unchosen candidates, which can repeat a cell under another road or frontage.
 */
package de.quavero.settlements.runtime.planner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlotAllocator {
    /**
     * Public entry: the result never holds the same cell twice.
     */
    public List<Plot> allocate(RoadGraph graph, int roadCornerGap, int maxBuildings, long seed) {
        return allocate(graph, roadCornerGap, maxBuildings, seed, false);
    }

    /**
     * Exact-city variant: after the per-cell fallback it may add candidates for cells already
     * taken.
     */
    List<Plot> allocateExactCityCandidates(RoadGraph graph, int roadCornerGap, int maxBuildings, long seed) {
        return allocate(graph, roadCornerGap, maxBuildings, seed, true);
    }

    private List<Plot> allocate(RoadGraph graph, int roadCornerGap, int maxBuildings, long seed, boolean exactCity) {
        // roadCornerGap must be positive and maxBuildings must lie in 0..72; anything else throws
        // before any work.
        if (roadCornerGap <= 0 || maxBuildings < 0
                || maxBuildings > 72)
            throw new IllegalArgumentException("invalid plot limits");
        // A zero budget or a graph with no cells yields an empty list.
        if (maxBuildings == 0 || graph.cells().isEmpty()) return List.of();
        // Insertion order keeps the road order from orderedRoads. That order drives the matching
        // and the emitted plot order, and so the plot ids.
        Map<GridPos, List<Candidate>> optionsByRoad = new LinkedHashMap<>();
        for (GridPos road : orderedRoads(graph, seed)) {
            List<Candidate> options = new ArrayList<>();
            for (CardinalDirection direction : DIRECTIONS) {
                GridPos cell = road.offset(direction);
                // Neighbours that are road cells themselves cannot become lots.
                if (graph.cells().contains(cell)) continue;
                // The frontage points from the lot back to the road it serves.
                CardinalDirection frontage = direction.opposite();
                // The salt mixes in the road's packed coordinates and the frontage. The same cell
                // reached from two roads therefore gets two independent ranks.
                long rank = DeterministicRandom.forCell(seed, cell, 0x504c4f54414c4c4fL ^ roadOrderSalt(road) ^ frontage.ordinal());
                options.add(new Candidate(road, cell, frontage, rank));
            }
            // Lowest unsigned rank comes first, so augment tries each road's best-ranked cell
            // before the others.
            options.sort(PlotAllocator::compareCandidates);
            optionsByRoad.put(road, List.copyOf(options));
        }
        // Each road matches at most one cell, so the road count bounds the matching size.
        int target = Math.min(maxBuildings, graph.cells().size());
        // Keyed by lot cell, so two roads can never hold the same cell at once.
        Map<GridPos, Candidate> assignments = new HashMap<>();
        int matched = 0;
        for (GridPos road : optionsByRoad.keySet()) {
            if (matched >= target) break;
            // Each root search gets a fresh visited set. A road that cannot be matched is skipped
            // and the loop moves on to the next road.
            if (augment(road, optionsByRoad, assignments, new HashSet<>())) matched++;
        }
        Map<GridPos, Candidate> byRoad = new HashMap<>();
        // Augmenting moves a road to a new cell rather than copying it, so each road appears here
        // at most once.
        assignments.values().forEach(candidate -> byRoad.put(candidate.road(), candidate));
        List<Candidate> selected = new ArrayList<>(maxBuildings);
        Set<GridPos> usedCells = new HashSet<>();
        for (GridPos road : optionsByRoad.keySet()) {
            Candidate candidate = byRoad.get(road);
            if (candidate != null && selected.size() < maxBuildings && usedCells.add(candidate.cell()))
                selected.add(candidate);
        }
        // Example: 3 roads and maxBuildings 5 leave at least 2 slots for the fallback.
        if (selected.size() < maxBuildings) {
            Map<GridPos, Candidate> fallback = new HashMap<>();
            for (List<Candidate> options : optionsByRoad.values())
                for (Candidate option : options) fallback.merge(option.cell(), option, PlotAllocator::preferred);
            List<Candidate> extras = new ArrayList<>();
            for (Candidate candidate : fallback.values())
                if (!usedCells.contains(candidate.cell())) extras.add(candidate);
            extras.sort(PlotAllocator::compareCandidates);
            // This is clamped to what is available, so the result can be shorter than
            // maxBuildings.
            int needed = Math.min(maxBuildings - selected.size(), extras.size());
            for (int i = 0; i < needed; i++) {
                Candidate candidate = extras.get(i);
                selected.add(candidate);
                usedCells.add(candidate.cell());
            }
        }
        if (exactCity && selected.size() < maxBuildings) {
            // Candidate is a record, so membership compares road, cell, frontage and rank. A
            // candidate for a chosen cell from another road counts as unchosen.
            Set<Candidate> chosen = new HashSet<>(selected);
            List<Candidate> reserve = optionsByRoad.values().stream()
                    .flatMap(List::stream)
                    .filter(candidate -> !chosen.contains(candidate))
                    .sorted(PlotAllocator::compareCandidates)
                    .toList();
            int needed = Math.min(maxBuildings - selected.size(), reserve.size());
            for (int index = 0; index < needed; index++) selected.add(reserve.get(index));
        }
        List<Plot> plots = new ArrayList<>(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            Candidate candidate = selected.get(i);
            // The id comes from the position in the selection. Width and depth are both set from
            // roadCornerGap.
            plots.add(new Plot("plot_" + i, candidate.cell(), candidate.frontage(), roadCornerGap, roadCornerGap));
        }
        return List.copyOf(plots);
    }

    /**
     * Sort key for a road: its free neighbour count, then its seeded hash.
     */
    private record RoadOrder(GridPos road, int openSides, long seedOrder) { }

    /**
     * Roads with fewer open sides come first so the most constrained roads match early. Example: a
     * road boxed in on three sides (1 open) precedes a dead end (3 open). Ties fall to an unsigned
     * seeded hash, then to position, giving a total order.
     */
    private static List<GridPos> orderedRoads(RoadGraph graph, long seed) {
        List<RoadOrder> roads = new ArrayList<>(graph.cells().size());
        for (GridPos road : graph.cells()) roads.add(new RoadOrder(road, openSides(graph, road),
                DeterministicRandom.forCell(seed, road, PLOT_SALT)));
        roads.sort((a, b) -> {
            int byAvailability = Integer.compare(a.openSides(), b.openSides());
            if (byAvailability != 0) return byAvailability;
            int bySeed = Long.compareUnsigned(a.seedOrder(), b.seedOrder());
            return bySeed != 0 ? bySeed : a.road().compareTo(b.road());
        });
        return roads.stream().map(RoadOrder::road).toList();
    }

    /**
     * Counts neighbours that are not road cells, that is, possible lot sites.
     */
    private static int openSides(RoadGraph graph, GridPos road) {
        int open = 0;
        for (CardinalDirection direction : DIRECTIONS)
            if (!graph.cells().contains(road.offset(direction))) open++;
        return open;
    }

    // Augmenting-path matching: a cell held by another road is taken over if that road can move elsewhere.
    private static boolean augment(GridPos road, Map<GridPos, List<Candidate>> options,
            Map<GridPos, Candidate> assignments, Set<GridPos> seenCells) {
        for (Candidate option : options.getOrDefault(road, List.of())) {
            // Each cell is tried at most once per root search, which stops cycles and bounds the
            // recursion by the cell count.
            if (!seenCells.add(option.cell())) continue;
            Candidate current = assignments.get(option.cell());
            // An occupied cell is taken only if its current road can be re-seated, in which case
            // that road's own put moves it elsewhere.
            if (current == null || augment(current.road(), options, assignments, seenCells)) {
                assignments.put(option.cell(), option);
                return true;
            }
        }
        return false;
    }

    /**
     * On a tie, the first argument is kept.
     */
    private static Candidate preferred(Candidate a, Candidate b) {
        return compareCandidates(a, b) <= 0 ? a : b;
    }

    /**
     * Total order: unsigned rank, then cell, road and frontage ordinal. Unsigned comparison ranks
     * hashes with the top bit set after all others.
     */
    private static int compareCandidates(Candidate a, Candidate b) {
        int byRank = Long.compareUnsigned(a.order(), b.order());
        if (byRank != 0) return byRank;
        int byCell = a.cell().compareTo(b.cell());
        if (byCell != 0) return byCell;
        int byRoad = a.road().compareTo(b.road());
        return byRoad != 0 ? byRoad : Comparator.comparingInt(CardinalDirection::ordinal)
                .compare(a.frontage(), b.frontage());
    }

    /**
     * Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
     * sign-extending over x. Example: x=1, z=-1 gives 0x1_FFFFFFFF.
     */
    private static long roadOrderSalt(GridPos road) {
        return ((long) road.x() << 32) ^ (road.z() & 0xffff_ffffL);
    }

    /**
     * order holds the seeded rank used by compareCandidates.
     */
    private record Candidate(GridPos road, GridPos cell, CardinalDirection frontage, long order) { }

    private static final long PLOT_SALT = 0x504c4f54414c4c4fL;
    /**
     * Cached once; iteration follows enum declaration order.
     */
    private static final CardinalDirection[] DIRECTIONS = CardinalDirection.values();
}

/*
 * Builds a grid road skeleton from a settlement seed. It draws a cell count between the rules'
 * minimum and maximum, then takes one of two paths: for one city case it rotates and mirrors a
 * fixed table of cells, and otherwise it lays a straight axis and grows perpendicular branches
 * from it. On the axis path every cell goes through addCell and every edge through connect, which
 * writes the edge onto both endpoints in one shared map. Both paths check the cell count and
 * return a RoadGraph whose entries iterate in GridPos order, so the same seed and rules give the
 * same graph.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Deterministically grows an orthogonal road-cluster skeleton around one seeded axis. */
public final class RoadGraphGenerator {

    private static final long ROAD_GRAPH_SALT = 4923634313418851399L;
    private static final long BRANCH_ORDER_SALT = 4778953958985584466L;
    private static final CardinalDirection[] DIRECTIONS = CardinalDirection.values();

    /**
     * Random draws happen in a fixed order: the cell count, then either rotation and mirror or
     * axis direction and seed index, then the branch side. Moving any nextInt call changes every
     * later result for the same seed.
     */
    public RoadGraph generate(long settlementSeed, SettlementRules rules) {
        DeterministicRandom random = new DeterministicRandom(
                DeterministicRandom.derive(settlementSeed, ROAD_GRAPH_SALT));
        // The range is inclusive: with minimum 10 and maximum 12, nextInt(3) yields 10, 11 or 12.
        int targetCells = rules.minimumRoadCells()
                + random.nextInt(rules.maximumRoadCells() - rules.minimumRoadCells() + 1);

        if (compactStartCity(rules, targetCells)) {
            return compactQuarterGraph(targetCells, random);
        }

        int axisCells = mainAxisLength(targetCells);
        CardinalDirection axis = DIRECTIONS[random.nextInt(DIRECTIONS.length)];
        // The axis is laid so that grid origin (0,0) sits at seedIndex, and axis cells before it
        // get negative offsets along the axis direction.
        int seedIndex = centeredOriginIndex(axisCells, random);
        Map<GridPos, EnumSet<CardinalDirection>> cells = new LinkedHashMap<>();
        List<GridPos> axisPositions = new ArrayList<>(axisCells);
        for (int index = 0; index < axisCells; index++) {
            GridPos position = translate(new GridPos(0, 0), axis, index - seedIndex);
            addCell(cells, position);
            axisPositions.add(position);
            if (index > 0) {
                connect(cells, axisPositions.get(index - 1), position, axis);
            }
        }

        int remainingCells = targetCells - axisCells;
        if (remainingCells > 0) {
            // Branches exist only when the axis is shorter than the target. Each branch is a
            // straight run that steps away from its anchor, perpendicular to the axis.
            List<Branch> branches = branchLayout(axisPositions, axis, settlementSeed, random, remainingCells);
            for (Branch branch : branches) {
                GridPos previous = branch.anchor();
                for (int step = 0; step < branch.length(); step++) {
                    GridPos current = previous.offset(branch.direction());
                    // addCell must come before connect, because connect looks up both endpoints in
                    // the map. A branch that reaches an occupied cell throws here instead of
                    // merging.
                    addCell(cells, current);
                    connect(cells, previous, current, branch.direction());
                    previous = current;
                }
            }
        }
        if (cells.size() != targetCells) {
            throw new IllegalStateException(
                    "road skeleton generated " + cells.size() + " cells; expected " + targetCells);
        }
        // Re-inserting the cells in GridPos order makes iteration depend only on positions, not on
        // the order in which cells were grown.
        LinkedHashMap<GridPos, Set<CardinalDirection>> sortedCells = new LinkedHashMap<>();
        cells.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> sortedCells.put(entry.getKey(), entry.getValue()));
        return new RoadGraph(sortedCells);
    }

    /**
     * True only for a CITY whose building range is fixed at 25 and whose drawn count is one of the
     * three sizes that compactQuarterGraph has tables for. Any other count would make its switch
     * throw.
     */
    private static boolean compactStartCity(SettlementRules rules, int targetCells) {
        return rules.size() == SettlementSize.CITY
                && rules.minimumBuildings() == 25
                && rules.maximumBuildings() == 25
                && targetCells >= 18
                && targetCells <= 20;
    }

    private static RoadGraph compactQuarterGraph(int targetCells, DeterministicRandom random) {
        int[][] quarter = switch (targetCells) {
            case 18 -> new int[][] {
                    {-1, -2}, {-1, 2}, {-2, -1}, {-2, -2}, {-2, 0}, {-2, 1}, {-2, 2},
                    {0, -1}, {0, -2}, {0, 0}, {0, 2}, {1, -1}, {1, 1}, {2, -1},
                    {2, -2}, {2, 0}, {2, 1}, {2, 2}
            };
            case 19 -> new int[][] {
                    {-2, -3}, {-1, -3}, {0, -3}, {1, -3}, {2, -3}, {-2, -2}, {-2, -1},
                    {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0}, {-2, 1}, {-2, 2}, {-2, 3},
                    {-1, 3}, {0, 3}, {1, 3}, {2, 3}
            };
            case 20 -> new int[][] {
                    {-1, -2}, {-1, 0}, {-1, 1}, {-1, 2}, {-2, -2}, {-2, 0}, {-2, 2},
                    {-2, 3}, {0, -1}, {0, -2}, {0, 0}, {0, 2}, {0, 3}, {1, -2},
                    {1, 0}, {1, 2}, {2, -2}, {2, 0}, {2, 2}, {2, 3}
            };
            default -> throw new IllegalArgumentException(
                    "unsupported compact road target " + targetCells);
        };
        // Rotation is drawn before mirror, and swapping these draws changes which layout a given
        // seed gets.
        int rotation = random.nextInt(4);
        boolean mirror = random.nextInt(2) == 1;
        Set<GridPos> cells = new TreeSet<>();
        for (int[] original : quarter) {
            // x is mirrored before rotating, and each turn maps (x, z) to (-z, x). For example,
            // (1, 2) becomes (-2, 1) after one turn and (-1, -2) after two.
            int x = mirror ? -original[0] : original[0];
            int z = original[1];
            for (int turn = 0; turn < rotation; turn++) {
                int nextX = -z;
                z = x;
                x = nextX;
            }
            cells.add(new GridPos(x, z));
        }
        // Mirroring and rotation are one-to-one, so the set can shrink only if the table lists a
        // cell twice.
        if (cells.size() != targetCells) {
            throw new IllegalStateException("compact quarter skeleton lost cells");
        }
        Map<GridPos, EnumSet<CardinalDirection>> connections = new LinkedHashMap<>();
        cells.forEach(position -> connections.put(
                position, EnumSet.noneOf(CardinalDirection.class)));
        // Edges are not read from the table: any two listed cells that are cardinal neighbours get
        // connected in both directions.
        for (GridPos position : cells) {
            for (CardinalDirection direction : DIRECTIONS) {
                if (cells.contains(position.offset(direction))) {
                    connections.get(position).add(direction);
                }
            }
        }
        // Each edge is counted once at each endpoint, so the direction total is twice the edge
        // count. The check demands exactly cells-1 edges, so 18 cells need 34 direction entries.
        int doubledEdges = 0;
        for (Set<CardinalDirection> directions : connections.values()) {
            doubledEdges = Math.addExact(doubledEdges, directions.size());
        }
        if (doubledEdges / 2 != targetCells - 1) {
            throw new IllegalStateException("compact quarter skeleton is not an induced tree");
        }
        LinkedHashMap<GridPos, Set<CardinalDirection>> immutable = new LinkedHashMap<>();
        connections.forEach((position, directions) -> immutable.put(position, directions));
        return new RoadGraph(immutable);
    }

    /**
     * Spine length is ceil(2*sqrt(target)) clamped to [3, target]. A target of 10 gives ceil(6.32)
     * = 7 axis cells plus 3 branch cells, and a target of 3 or less becomes a bare axis.
     */
    private static int mainAxisLength(int targetCells) {
        if (targetCells <= 3) {
            return targetCells;
        }
        int generatedSpine = (int) Math.ceil(Math.sqrt(targetCells) * 2.0);
        return Math.min(targetCells, Math.max(3, generatedSpine));
    }

    /**
     * For axes of three or more cells, the origin index is drawn near the middle but never at
     * either end. With 7 cells the center is 3 and the index comes from 2..4; with 3 cells it is
     * always 1.
     */
    private static int centeredOriginIndex(int axisCells, DeterministicRandom random) {
        if (axisCells <= 2) {
            return random.nextInt(axisCells);
        }
        int center = axisCells / 2;
        int minimum = Math.max(1, center - 1);
        int maximum = Math.min(axisCells - 2, center + 1);
        return minimum + random.nextInt(maximum - minimum + 1);
    }

    private static List<Branch> branchLayout(
            List<GridPos> axisPositions, CardinalDirection axis, long settlementSeed,
            DeterministicRandom random, int remainingCells) {
        // Allowing at most one branch per two axis cells keeps every anchor on an odd index before
        // the last axis cell.
        int maxBranchCount = Math.max(1, (axisPositions.size() - 1) / 2);
        int branchCount = Math.min(remainingCells, maxBranchCount);
        int baseLength = remainingCells / branchCount;
        int remainder = remainingCells % branchCount;
        int firstSide = random.nextInt(2);
        List<BranchSeed> seeds = new ArrayList<>(branchCount);
        for (int branchIndex = 0; branchIndex < branchCount; branchIndex++) {
            // Anchors spread evenly over odd axis indices 1, 3, ..., 2*maxBranchCount-1. Each
            // branch's index exceeds the previous one by at least two, so no two branches share an
            // anchor. With 7 axis cells and 3 branches the anchors are indices 1, 3 and 5.
            int axisIndex = axisPositions.size() <= 2
                    ? 0
                    : branchCount == 1
                    ? 1 + 2 * ((maxBranchCount - 1) / 2)
                    : 1 + 2 * (branchIndex * (maxBranchCount - 1) / (branchCount - 1));
            GridPos anchor = axisPositions.get(axisIndex);
            // Branch sides alternate from a random start, and quarter turns 1 and 3 both point
            // perpendicular to the axis.
            int sideTurn = (((branchIndex + firstSide) & 1) == 0) ? 1 : 3;
            CardinalDirection direction = axis.rotateClockwise(sideTurn);
            long orderHash = DeterministicRandom.forCell(
                    settlementSeed, anchor, BRANCH_ORDER_SALT ^ direction.ordinal());
            seeds.add(new BranchSeed(anchor, direction, orderHash));
        }
        // Branches sort by unsigned hash, then anchor, then direction ordinal, so ties still
        // resolve deterministically. This order decides which branches get the remainder cells.
        seeds.sort((left, right) -> {
            int order = Long.compareUnsigned(left.order(), right.order());
            if (order != 0) {
                return order;
            }
            int position = left.anchor().compareTo(right.anchor());
            return position != 0
                    ? position
                    : Comparator.<CardinalDirection>comparingInt(Enum::ordinal).compare(left.direction(), right.direction());
        });
        List<Branch> result = new ArrayList<>(seeds.size());
        for (int index = 0; index < seeds.size(); index++) {
            BranchSeed seed = seeds.get(index);
            // The first remainder branches in sorted order get one extra cell, so 8 cells over 3
            // branches gives lengths 3, 3 and 2.
            result.add(new Branch(
                    seed.anchor(), seed.direction(), baseLength + (index < remainder ? 1 : 0)));
        }
        return result;
    }

    /**
     * Exact arithmetic throws ArithmeticException on overflow instead of silently wrapping
     * coordinates.
     */
    private static GridPos translate(GridPos position, CardinalDirection direction, int steps) {
        return new GridPos(
                Math.addExact(position.x(), Math.multiplyExact(direction.stepX(), steps)),
                Math.addExact(position.z(), Math.multiplyExact(direction.stepZ(), steps)));
    }

    private static void addCell(
            Map<GridPos, EnumSet<CardinalDirection>> cells, GridPos position) {
        // A repeated position fails instead of overwriting, because overwriting would drop its
        // recorded connections.
        if (cells.putIfAbsent(position, EnumSet.noneOf(CardinalDirection.class)) != null) {
            throw new IllegalStateException("road skeleton attempted to reuse cell " + position);
        }
    }

    private static void connect(
            Map<GridPos, EnumSet<CardinalDirection>> cells, GridPos first,
            GridPos second, CardinalDirection direction) {
        // connect rejects non-adjacent pairs and stores the direction on the first cell and its
        // opposite on the second, so every edge is symmetric. Both cells must already be in the
        // map.
        if (!first.offset(direction).equals(second)) {
            throw new IllegalArgumentException("road edge is not cardinally adjacent");
        }
        cells.get(first).add(direction);
        cells.get(second).add(direction.opposite());
    }

    private record BranchSeed(GridPos anchor, CardinalDirection direction, long order) {
    }

    private record Branch(GridPos anchor, CardinalDirection direction, int length) {
    }
}

/*
 * Holds a settlement's road network as an immutable value: a road class per grid cell, roles for
 * endpoint cells, public segments between neighbouring cells, access segments from lots to road
 * cells, and three widths. The compact constructor sorts the maps by grid position and the segment
 * lists by id, so the same content gives equal values whatever the input order. It also checks the
 * widths and the entrance, and requires segment ids to be unique across both lists. legacy derives
 * a plan from a RoadGraph, using publicSegments and cellCenter to turn graph edges into
 * block-coordinate segments.
 */
package de.quavero.settlements.runtime.planner;

import de.calsator.world.port201.J17Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Deterministic, materialization-agnostic road and connection description. */
public record RoadNetworkPlan(GridPos officialEntrance, CardinalDirection entranceOutward,
        Map<GridPos, RoadClass> cellClasses, Map<GridPos, EndpointRole> endpointRoles,
        List<PublicSegment> publicSegments, List<AccessSegment> accessSegments,
        int roadWidth, int corridorWidth, int inheritedConnectorWidth) {
    public RoadNetworkPlan {
        Objects.requireNonNull(officialEntrance, "officialEntrance");
        Objects.requireNonNull(entranceOutward, "entranceOutward");
        // The corridor may not be narrower than the roadway. For example, roadWidth 5 with
        // corridorWidth 4 is rejected, while equal widths are allowed.
        if (roadWidth <= 0 || corridorWidth < roadWidth || inheritedConnectorWidth <= 0) {
            throw new IllegalArgumentException("road-network widths are invalid");
        }
        // A null map or a null key or value fails in immutableSortedMap, while a null segment list
        // becomes empty.
        final Map<GridPos, RoadClass> classes = immutableSortedMap(cellClasses);
        final Map<GridPos, EndpointRole> roles = immutableSortedMap(endpointRoles);
        final List<PublicSegment> publics = sortedSegments(publicSegments);
        final List<AccessSegment> accesses = sortedAccess(accessSegments);
        // An empty cell map is the empty-graph case produced by legacy, where the entrance (0,0)
        // is not a road cell, so the entrance checks apply only when cells exist.
        if (classes.isEmpty()) {
            if (!roles.isEmpty() || !publics.isEmpty() || !accesses.isEmpty()) {
                throw new IllegalArgumentException("empty legacy road network contains segment metadata");
            }
        } else {
            if (!classes.containsKey(officialEntrance)) {
                throw new IllegalArgumentException("official entrance is not a planned road cell");
            }
            // A missing role makes get return null, so an entrance without any role fails here
            // too.
            if (roles.get(officialEntrance) != EndpointRole.CITY_ENTRANCE) {
                throw new IllegalArgumentException("official entrance needs CITY_ENTRANCE endpoint role");
            }
        }
        // Public and access segments share one id namespace, so the same id in both lists is
        // rejected, not only repeats within one list.
        final HashSet<String> segmentIds = new HashSet<>();
        publics.forEach(segment -> { if (!segmentIds.add(segment.segmentId())) {
            throw new IllegalArgumentException("duplicate road segment id: " + segment.segmentId());
        }});
        accesses.forEach(segment -> { if (!segmentIds.add(segment.segmentId())) {
            throw new IllegalArgumentException("duplicate road segment id: " + segment.segmentId());
        }});
        // Reassigning the compact-constructor parameters makes the record fields hold the sorted,
        // unmodifiable copies instead of the caller's collections.
        cellClasses = classes;
        endpointRoles = roles;
        publicSegments = publics;
        accessSegments = accesses;
    }

    /** Adapts the existing road graph into an explicit, single-entry road set. */
    public static RoadNetworkPlan legacy(RoadGraph graph, int gridCellSize) {
        Objects.requireNonNull(graph, "graph");
        // Only the grid size is tested here; a null graph already failed on the line above.
        if (gridCellSize <= 0) {
            throw new IllegalArgumentException("legacy road graph and positive grid size are required");
        }
        // An empty graph yields a plan with no cells, a placeholder entrance facing NORTH, and
        // every width max(1, size/6). For example, size 12 gives 2 and size 4 gives 1.
        if (graph.cells().isEmpty()) {
            final int width = Math.max(1, gridCellSize / 6);
            return new RoadNetworkPlan(new GridPos(0, 0), CardinalDirection.NORTH, Map.of(), Map.of(),
                    List.of(), List.of(), width, width, width);
        }
        // Endpoints are cells in the connection map with at most one connected direction, meaning
        // dead ends or isolated cells, in ascending grid order.
        final List<GridPos> endpoints = graph.connections().entrySet().stream()
                .filter(entry -> entry.getValue().size() <= 1)
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
        // The smallest endpoint becomes the entrance. If every cell has two or more connections,
        // the smallest cell overall is used instead.
        final GridPos entrance = endpoints.isEmpty()
                ? graph.cells().stream().min(GridPos::compareTo).orElseThrow()
                : endpoints.get(0);
        // Outward points away from the entrance's connection. For example, an entrance linked EAST
        // faces WEST. An entrance with no connections defaults to NORTH.
        final CardinalDirection direction = graph.connections().getOrDefault(entrance, Set.of())
                .stream().findFirst().map(CardinalDirection::opposite).orElse(CardinalDirection.NORTH);
        final LinkedHashMap<GridPos, RoadClass> classes = new LinkedHashMap<>();
        graph.cells().stream().sorted().forEach(cell -> classes.put(cell, RoadClass.MAIN));
        final Map<GridPos, EndpointRole> roles = new LinkedHashMap<>();
        // With sorted endpoints [a, b, c], a becomes CITY_ENTRANCE, c becomes TRADE_ROUTE_EXIT and
        // b becomes TURNAROUND. putIfAbsent keeps the roles assigned first.
        roles.put(entrance, EndpointRole.CITY_ENTRANCE);
        if (endpoints.size() > 1) {
            roles.put(J17Lists.last(endpoints), EndpointRole.TRADE_ROUTE_EXIT);
        }
        endpoints.forEach(endpoint -> roles.putIfAbsent(endpoint, EndpointRole.TURNAROUND));
        final List<PublicSegment> segments = publicSegments(graph, classes, gridCellSize,
                Math.max(1, gridCellSize / 6), 0);
        final int width = Math.max(1, gridCellSize / 6);
        // With grid size 16, the width is 2 and the shoulder is 1, so the corridor is 2 + 1*2 = 4.
        // The legacy plan has no access segments.
        final int shoulder = Math.max(1, gridCellSize / 16);
        return new RoadNetworkPlan(entrance, direction, classes, roles, segments, List.of(),
                width, width + shoulder * 2, width);
    }

    /**
     * Cells are visited in ascending order and their directions in enum ordinal order, so ids are
     * stable. A segment is emitted only from the smaller cell of a pair, so an edge recorded on
     * both cells appears once. An edge recorded only on its larger cell is not emitted. The class
     * is MAIN only when both cells are MAIN; a neighbour with no class counts as SECONDARY. Ids
     * are public_0000, public_0001 and so on, padded to four digits so that string sorting follows
     * emission order.
     */
    static List<PublicSegment> publicSegments(RoadGraph graph, Map<GridPos, RoadClass> classes,
            int gridCellSize, int width, int y) {
        final List<PublicSegment> list = new ArrayList<>();
        int index = 0;
        for (GridPos pos : graph.cells().stream().sorted().toList()) {
            for (CardinalDirection direction : graph.connections().getOrDefault(pos, Set.of()).stream()
                    .sorted(Comparator.comparingInt(Enum::ordinal)).toList()) {
                final GridPos neighbour = pos.offset(direction);
                if (pos.compareTo(neighbour) >= 0) {
                    continue;
                }
                final RoadClass roadClass = classes.get(pos) == RoadClass.MAIN
                        && classes.get(neighbour) == RoadClass.MAIN ? RoadClass.MAIN : RoadClass.SECONDARY;
                final BlockPoint start = cellCenter(pos, gridCellSize, y);
                final BlockPoint end = cellCenter(neighbour, gridCellSize, y);
                list.add(new PublicSegment("public_" + String.format(Locale.ROOT, "%04d", index++),
                        roadClass, width, pos, neighbour, start, end,
                        List.of(new HeightSample(start, y), new HeightSample(end, y)),
                        List.of(pos, neighbour)));
            }
        }
        return List.copyOf(list);
    }

    /**
     * Returns the block at the middle of the cell. For example, cell (2, -1) with size 16 gives x
     * = 32 + 8 = 40 and z = -16 + 8 = -8. The exact-math calls throw ArithmeticException on int
     * overflow instead of wrapping.
     */
    static BlockPoint cellCenter(GridPos cell, int gridCellSize, int y) {
        return new BlockPoint(Math.addExact(Math.multiplyExact(cell.x(), gridCellSize), gridCellSize / 2),
                y, Math.addExact(Math.multiplyExact(cell.z(), gridCellSize), gridCellSize / 2));
    }

    /**
     * Insertion into the LinkedHashMap follows key order, so iteration stays sorted. Only an
     * unmodifiable view of the private copy is returned.
     */
    private static <V> Map<GridPos, V> immutableSortedMap(Map<GridPos, V> source) {
        Objects.requireNonNull(source, "source");
        final LinkedHashMap<GridPos, V> copy = new LinkedHashMap<>();
        source.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
                copy.put(Objects.requireNonNull(entry.getKey()), Objects.requireNonNull(entry.getValue())));
        return java.util.Collections.unmodifiableMap(copy);
    }
    /**
     * Null is treated as empty. Stream.toList returns an unmodifiable list.
     */
    private static List<PublicSegment> sortedSegments(List<PublicSegment> source) {
        if (source == null) {
            return List.of();
        }
        return source.stream().sorted(Comparator.comparing(PublicSegment::segmentId)).toList();
    }
    private static List<AccessSegment> sortedAccess(List<AccessSegment> source) {
        if (source == null) {
            return List.of();
        }
        return source.stream().sorted(Comparator.comparing(AccessSegment::segmentId)).toList();
    }


    /** Generation-time class of a public network cell or segment. */
    public enum RoadClass {
        /**
         * ACCESS is rejected by PublicSegment; legacy assigns only MAIN, and publicSegments may
         * yield SECONDARY.
         */
        MAIN, SECONDARY, ACCESS
    }

    /** Network role of a public endpoint. */
    public enum EndpointRole {
        CITY_ENTRANCE, CITY_EXIT, TRADE_ROUTE_EXIT, TURNAROUND
    }

    /** Semantic role of an access segment's terminal. */
    public enum TerminalRole {
        /**
         * An access segment given no roles gets BUILDING.
         */
        BUILDING, TRADER, RALLY_POINT, MISSION_POI, PUBLIC_BUILDING
    }

    /** A public segment between two grid cells. */
    public record PublicSegment(String segmentId, RoadClass roadClass, int width, GridPos startCell,
            GridPos endCell, BlockPoint start, BlockPoint end, List<HeightSample> heightProfile,
            List<GridPos> affectedGridCells) {
        /**
         * List.copyOf rejects null elements, so both lists hold only non-null entries.
         */
        public PublicSegment {
            requireId(segmentId);
            Objects.requireNonNull(roadClass, "roadClass");
            if (roadClass == RoadClass.ACCESS || width <= 0) {
                throw new IllegalArgumentException("public segment class/width is invalid");
            }
            Objects.requireNonNull(startCell, "startCell");
            Objects.requireNonNull(endCell, "endCell");
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            heightProfile = heightProfile == null ? List.of() : List.copyOf(heightProfile);
            affectedGridCells = affectedGridCells == null ? List.of() : List.copyOf(affectedGridCells);
        }
    }

    public record BlockPoint(int x, int y, int z) {
    }

    /**
     * surfaceY is stored apart from point.y; publicSegments sets both to the same y.
     */
    public record HeightSample(BlockPoint point, int surfaceY) {
        public HeightSample {
            Objects.requireNonNull(point, "point");
        }
    }

    /**
     * Both bounds are inclusive, so min equal to max describes a one-block strip.
     */
    public record BlockRect(int minX, int minZ, int maxX, int maxZ) {
        public BlockRect {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid access rectangle");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * The test is inclusive, so ranges 0..2 and 2..5 intersect because they share coordinate
         * 2.
         */
        public boolean intersects(BlockRect other) {
            return maxX >= other.minX && other.maxX >= minX && maxZ >= other.minZ
                    && other.maxZ >= minZ;
        }
    }

    /** Connection from one lot to a public road cell. */
    public record AccessSegment(String segmentId, String plotId, String buildingAssetId,
            String connectorId, GridPos roadCell, GridPos lotCell, CardinalDirection directionToRoad,
            int width, String connectionCategory, BlockPoint publicJunction, BlockPoint connector,
            List<BlockRect> surfaceRectangles, List<HeightSample> heightProfile,
            Set<TerminalRole> terminalRoles) {
        /**
         * Null connector ids become "", and null or blank categories become "roadway". At least
         * one surface rectangle is required. EnumSet.copyOf is only reached with a non-empty set,
         * where it does not fail.
         */
        public AccessSegment {
            requireId(segmentId);
            requireId(plotId);
            requireId(buildingAssetId);
            connectorId = connectorId == null ? "" : connectorId;
            Objects.requireNonNull(roadCell, "roadCell");
            Objects.requireNonNull(lotCell, "lotCell");
            Objects.requireNonNull(directionToRoad, "directionToRoad");
            if (width <= 0) {
                throw new IllegalArgumentException("access width must be positive");
            }
            connectionCategory = connectionCategory == null || connectionCategory.isBlank()
                    ? "roadway" : connectionCategory;
            Objects.requireNonNull(publicJunction, "publicJunction");
            Objects.requireNonNull(connector, "connector");
            surfaceRectangles = surfaceRectangles == null ? List.of() : List.copyOf(surfaceRectangles);
            if (surfaceRectangles.isEmpty()) {
                throw new IllegalArgumentException("access segment needs at least one surface rectangle");
            }
            heightProfile = heightProfile == null ? List.of() : List.copyOf(heightProfile);
            terminalRoles = terminalRoles == null || terminalRoles.isEmpty()
                    ? Set.of(TerminalRole.BUILDING)
                    : Collections.unmodifiableSet(EnumSet.copyOf(terminalRoles));
        }
    }

    /**
     * Whitespace-only ids are rejected the same way as null.
     */
    private static void requireId(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("road-network id is required");
        }
    }
}

/*
 * Assigns each road cell and each plot of a settlement to a CENTER, INNER or OUTSKIRTS district.
 * derive runs a breadth-first search from every road cell and takes as core the cell whose
 * farthest reachable cell is nearest. It then bands every cell by its distance from that core
 * against thirds of that radius, and plots take the district of the road cell their frontage
 * faces. legacy and c3 differ only in the version they stamp on the result.
 */
package de.quavero.settlements.runtime.planner;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * District layout of a planned settlement: the core road cell and the district of every road cell
 * and plot, by road distance from the core. Layout version 8 is the C3 city layout, whose building
 * selection allows at most one trader building; legacy() derives a version-0 layout from an
 * already planned graph.
 */
public record CityDistrictLayout(int layoutVersion, GridPos core,
                                 Map<GridPos, District> roadDistricts,
                                 Map<String, District> plotDistricts) {
    /** Layout version of plans built before district layouts existed. */
    public static final int LEGACY_LAYOUT_VERSION = 0;
    /** Layout version of the C3 city layout. */
    public static final int C3_LAYOUT_VERSION = 8;

    /**
     * Both maps are copied into unmodifiable insertion-ordered maps, so later edits to the
     * caller's maps never reach the layout and iteration keeps the order derive filled them in.
     */
    public CityDistrictLayout {
        if (layoutVersion < 0) {
            throw new IllegalArgumentException("layout version cannot be negative");
        }
        Objects.requireNonNull(core, "core");
        roadDistricts = Collections.unmodifiableMap(new LinkedHashMap<>(roadDistricts));
        plotDistricts = Collections.unmodifiableMap(new LinkedHashMap<>(plotDistricts));
    }

    /** Legacy layout of an existing graph, plots and buildings. */
    public static CityDistrictLayout legacy(RoadGraph graph, List<Plot> plots, List<BuildingPlacement> buildings) {
        return derive(LEGACY_LAYOUT_VERSION, graph, plots, buildings);
    }

    /** C3 layout of a graph planned together with its building selection. */
    public static CityDistrictLayout c3(RoadGraph graph, List<Plot> plots, List<BuildingPlacement> buildings) {
        return derive(C3_LAYOUT_VERSION, graph, plots, buildings);
    }

    /**
     * The core is the road cell with the smallest greatest road distance to every other cell
     * (lowest cell on ties). Cells within a third of that radius are CENTER, within two thirds
     * INNER, the rest OUTSKIRTS; a plot belongs to the district of its frontage road, and a plot
     * whose frontage is no road cell to OUTSKIRTS.
     */
    private static CityDistrictLayout derive(int version, RoadGraph graph, List<Plot> plots,
            List<BuildingPlacement> buildings) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(plots, "plots");
        Objects.requireNonNull(buildings, "buildings");
        // radius starts at Integer.MAX_VALUE so the first cell always wins, and coreDistances
        // stays empty only when the graph has no cells.
        GridPos core = null;
        int radius = Integer.MAX_VALUE;
        Map<GridPos, Integer> coreDistances = Map.of();
        for (GridPos cell : graph.cells()) {
            // Eccentricity counts only cells reachable from this one, so in a graph of several
            // pieces an isolated cell scores 0 and becomes the core; on a tie the strict
            // comparison keeps the earlier cell in graph.cells() order.
            Map<GridPos, Integer> distances = distances(graph, cell);
            int eccentricity = distances.values().stream().mapToInt(Integer::intValue).max().orElse(0);
            if (eccentricity < radius) {
                core = cell;
                radius = eccentricity;
                coreDistances = distances;
            }
        }
        // An empty graph falls back to core (0, 0) with radius 0 and no road districts.
        if (core == null) {
            core = new GridPos(0, 0);
            radius = 0;
        }
        Map<GridPos, District> roads = new LinkedHashMap<>();
        for (GridPos cell : graph.cells()) {
            // Cells the core cannot reach have no distance and land in OUTSKIRTS.
            roads.put(cell, district(coreDistances.get(cell), radius));
        }
        Map<String, District> plotDistricts = new LinkedHashMap<>();
        for (Plot plot : plots) {
            // The frontage cell is the plot cell stepped once toward its frontage; if that is no
            // road cell the plot is OUTSKIRTS.
            plotDistricts.put(plot.id(), roads.getOrDefault(plot.cell().offset(plot.frontage()), District.OUTSKIRTS));
        }
        // putIfAbsent lets the plots list win; plots known only through a building are still added
        // by the same frontage rule.
        for (BuildingPlacement building : buildings) {
            plotDistricts.putIfAbsent(building.plot().id(), roads.getOrDefault(
                    building.plot().cell().offset(building.plot().frontage()), District.OUTSKIRTS));
        }
        return new CityDistrictLayout(version, core, roads, plotDistricts);
    }

    private static District district(Integer distance, int radius) {
        if (distance == null) {
            return District.OUTSKIRTS;
        }
        // Multiplying by 3 avoids integer division: with radius 6, distance 2 is CENTER (6 <= 6),
        // 4 is INNER (12 <= 12) and 5 is OUTSKIRTS (15 > 12).
        if (distance * 3 <= radius) {
            return District.CENTER;
        }
        return distance * 3 <= radius * 2 ? District.INNER : District.OUTSKIRTS;
    }

    private static Map<GridPos, Integer> distances(RoadGraph graph, GridPos start) {
        Map<GridPos, Integer> distances = new HashMap<>();
        ArrayDeque<GridPos> open = new ArrayDeque<>();
        distances.put(start, 0);
        open.add(start);
        while (!open.isEmpty()) {
            GridPos current = open.removeFirst();
            for (CardinalDirection direction : graph.connections().getOrDefault(current, Set.of())) {
                GridPos next = current.offset(direction);
                // The distance map doubles as the visited set, so each cell keeps its first
                // breadth-first distance, which is its shortest; links into non-road cells are
                // ignored.
                if (graph.connections().containsKey(next) && !distances.containsKey(next)) {
                    distances.put(next, distances.get(current) + 1);
                    open.addLast(next);
                }
            }
        }
        return distances;
    }

    public enum District {
        CENTER, INNER, OUTSKIRTS
    }
}

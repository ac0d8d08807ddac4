/*
 * Evens out planned cell heights in place so that connected parts of a city share one height.
 * Cells are sorted and numbered, then a union-find joins the height cells of each pair of LOT
 * regions whose bounds intersect, and the road and lot cells of each access link. Each resulting
 * group gets the rounded average of its official road cells if it has any, otherwise of all its
 * cells. A region or link that points at a cell missing from the map throws IllegalStateException.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.planner.GridPos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CitySurfaceHeightNormalizer {
  private CitySurfaceHeightNormalizer() {
  }

  public static void normalize(
      final CityFootprint footprint, final Map<GridPos, Integer> cellHeights) {
    // Sorting fixes each cell's index, and union keeps the smaller root, so the grouping does not
    // depend on the map's iteration order.
    final List<GridPos> cells = cellHeights.keySet().stream().sorted().toList();
    final Map<GridPos, Integer> indexes = new HashMap<>();
    for (int index = 0; index < cells.size(); index++) {
      indexes.put(cells.get(index), index);
    }
    final int[] parent = new int[cells.size()];
    for (int index = 0; index < parent.length; index++) {
      parent[index] = index;
    }
    final List<CityFootprint.RegionSpec> allRegions = footprint.regions();
    // Each pair is checked once (j > i), so the cost grows quadratically with the region count.
    for (int i = 0; i < allRegions.size(); i++) {
      final CityFootprint.RegionSpec first = allRegions.get(i);
      if (first.kind() != TerrainRegion.Kind.LOT) {
        continue;
      }
      for (int j = i + 1; j < allRegions.size(); j++) {
        final CityFootprint.RegionSpec second = allRegions.get(j);
        if (second.kind() == TerrainRegion.Kind.LOT
            && first.bounds().intersects(second.bounds())) {
          union(
              parent,
              requiredCellIndex(indexes, first.heightCell()),
              requiredCellIndex(indexes, second.heightCell()));
        }
      }
    }
    final Set<GridPos> officialRoads = new HashSet<>();
    for (final CityFootprint.AccessHeightLink link : footprint.accessHeightLinks()) {
      union(
          parent,
          requiredCellIndex(indexes, link.roadCell()),
          requiredCellIndex(indexes, link.lotCell()));
      officialRoads.add(link.roadCell());
    }
    final Map<Integer, List<GridPos>> groups = new HashMap<>();
    for (int index = 0; index < cells.size(); index++) {
      groups.computeIfAbsent(find(parent, index), ignored -> new ArrayList<>())
          .add(cells.get(index));
    }
    for (final List<GridPos> group : groups.values()) {
      final List<GridPos> officialGroup =
          group.stream().filter(officialRoads::contains).toList();
      // Heights 64, 65 and 67 with the road cell at 67 give 67; with no road cell they give
      // round(65.33) = 65.
      final int shared = (int) Math.round((officialGroup.isEmpty() ? group : officialGroup).stream()
          .mapToInt(cellHeights::get)
          .average()
          .orElseThrow());
      group.forEach(cell -> cellHeights.put(cell, shared));
    }
  }

  private static int requiredCellIndex(final Map<GridPos, Integer> indexes, final GridPos pos) {
    final Integer value = indexes.get(pos);
    if (value == null) {
      throw new IllegalStateException("height constraint references unplanned cell " + pos);
    }
    return value;
  }

  /**
   * Path halving: each step points a node at its grandparent, which shortens later lookups.
   */
  private static int find(final int[] parent, final int value) {
    int current = value;
    while (parent[current] != current) {
      parent[current] = parent[parent[current]];
      current = parent[current];
    }
    return current;
  }

  private static void union(final int[] parent, final int first, final int second) {
    final int firstRoot = find(parent, first);
    final int secondRoot = find(parent, second);
    if (firstRoot != secondRoot) {
      // The smaller index always becomes the root.
      parent[Math.max(firstRoot, secondRoot)] = Math.min(firstRoot, secondRoot);
    }
  }
}

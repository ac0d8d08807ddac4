/*
 * Holds and checks the city-local terrain layout of one city tile. The compact constructor
 * requires a positive cell size, rejects duplicate region ids and regions outside the overall
 * bounds, then gathers the height cells of ROAD and LOT regions and accepts an access link only if
 * it joins one of each. RegionSpec and AccessHeightLink check their own ids and non-null parts, so
 * the outer record checks only how they relate.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.planner.GridPos;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * City-local footprint of one city tile: its claimed regions, each with the planning cell that
 * carries its surface height, the enclosing bounds, the planning cell size and the access links
 * that tie a lot's height to its public road.
 */
public record CityFootprint(
        List<RegionSpec> regions,
        TerrainRegion.Rect bounds,
        int cellSizeBlocks,
        List<AccessHeightLink> accessHeightLinks) {
    public CityFootprint {
        // Both lists are copied first, which throws on a null list or element, and every check
        // below runs on the copies.
        regions = List.copyOf(regions);
        Objects.requireNonNull(bounds, "footprint bounds");
        accessHeightLinks = List.copyOf(accessHeightLinks);
        if (cellSizeBlocks < 1) {
            throw new IllegalArgumentException("footprint cell size must be positive");
        }
        Set<String> ids = new HashSet<>();
        Set<GridPos> roadCells = new HashSet<>();
        Set<GridPos> lotCells = new HashSet<>();
        for (RegionSpec region : regions) {
            // Region ids must be unique across all kinds.
            if (!ids.add(region.id())) {
                throw new IllegalArgumentException("duplicate footprint region " + region.id());
            }
            if (!contains(bounds, region.bounds())) {
                throw new IllegalArgumentException("footprint region " + region.id() + " leaves the bounds");
            }
            // Only ROAD and LOT regions contribute height cells, so a region of another kind can
            // never end a link; regions sharing one cell count once.
            if (region.kind() == TerrainRegion.Kind.ROAD) {
                roadCells.add(region.heightCell());
            } else if (region.kind() == TerrainRegion.Kind.LOT) {
                lotCells.add(region.heightCell());
            }
        }
        // Link ids have their own set, so a link may reuse a region's id.
        Set<String> linkIds = new HashSet<>();
        for (AccessHeightLink link : accessHeightLinks) {
            if (!linkIds.add(link.id())) {
                throw new IllegalArgumentException("duplicate access height link " + link.id());
            }
            // A link joins a road region's height cell to a lot region's height cell.
            if (!roadCells.contains(link.roadCell()) || !lotCells.contains(link.lotCell())) {
                throw new IllegalArgumentException("access height link " + link.id()
                        + " must join a road cell to a lot cell");
            }
        }
    }

    private static boolean contains(TerrainRegion.Rect outer, TerrainRegion.Rect inner) {
        // All four sides compare inclusively, so a region reaching exactly to the outer edge, or
        // equal to the whole bounds, still fits.
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    /**
     * One claimed region. {@code buildable} marks a region that carries a building on its own
     * surface plane (lots), as opposed to shared public surfaces such as roads.
     */
    public record RegionSpec(
            String id,
            TerrainRegion.Kind kind,
            TerrainRegion.Rect bounds,
            GridPos heightCell,
            boolean buildable) {
        /**
         * buildable is not checked against kind, so a ROAD region may carry true.
         */
        public RegionSpec {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("footprint region id is required");
            }
            Objects.requireNonNull(kind, "region kind");
            Objects.requireNonNull(bounds, "region bounds");
            Objects.requireNonNull(heightCell, "region height cell");
        }
    }

    /** The lot cell takes the exact surface height of its public road cell. */
    public record AccessHeightLink(String id, GridPos roadCell, GridPos lotCell) {
        public AccessHeightLink {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("access height link id is required");
            }
            Objects.requireNonNull(roadCell, "road cell");
            Objects.requireNonNull(lotCell, "lot cell");
        }
    }
}

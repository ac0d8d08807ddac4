/*
 * Immutable description of a trader area. The constructor requires a non-blank id, a non-blank
 * dimension and a box, while kind may be null or blank.
 */
package de.quavero.settlements.runtime.api;

import java.util.Objects;

/**
 * The area a trader is meant to stand in: an id, the dimension, an inclusive block box and the
 * kind of area (for example the trader building or a safezone bunker).
 */
public record WorldTraderArea(String areaId, String dimension, BlockBox bounds, String kind) {
    public WorldTraderArea {
        if (areaId == null || areaId.isBlank()) throw new IllegalArgumentException("areaId is required");
        if (dimension == null || dimension.isBlank()) throw new IllegalArgumentException("dimension is required");
        Objects.requireNonNull(bounds, "bounds");
    }

    /** True when the point lies in this dimension and inside the box, borders included. */
    public boolean contains(WorldPoint point) {
        // A null point, or a point whose dimension string differs, is never contained. The box
        // test is inclusive, so with minX 0 and maxX 9 both x 0 and x 9 count as inside.
        return point != null && dimension.equals(point.dimension())
                && point.x() >= bounds.minX() && point.x() <= bounds.maxX()
                && point.y() >= bounds.minY() && point.y() <= bounds.maxY()
                && point.z() >= bounds.minZ() && point.z() <= bounds.maxZ();
    }
}

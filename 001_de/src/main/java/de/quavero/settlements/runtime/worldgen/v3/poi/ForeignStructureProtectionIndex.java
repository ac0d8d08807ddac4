/*
 * Holds the widened rectangles built by ExternalPoiConnectionPlanner.protection and answers
 * overlap queries for single columns or whole local-place envelopes. The area list is sorted once
 * and never changes afterwards. Every null or empty input shares one empty instance.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Horizontal areas claimed by confirmed foreign structures (their boxes widened by the profile's
 * safety distance). Planned places and regional roads must stay out of them.
 */
public final class ForeignStructureProtectionIndex {
    private static final ForeignStructureProtectionIndex EMPTY = new ForeignStructureProtectionIndex(List.of());

    private final List<ProtectedArea> areas;

    private ForeignStructureProtectionIndex(List<ProtectedArea> areas) {
        // Sorting by minX, then minZ, then source id gives areas() a fixed order whatever the
        // input order was. Null areas throw here, not at query time.
        this.areas = areas.stream()
                .map(area -> Objects.requireNonNull(area, "protected area"))
                .sorted(Comparator.comparingInt(ProtectedArea::minX)
                        .thenComparingInt(ProtectedArea::minZ)
                        .thenComparing(ProtectedArea::sourceId))
                .toList();
    }

    public static ForeignStructureProtectionIndex empty() {
        return EMPTY;
    }

    public static ForeignStructureProtectionIndex of(List<ProtectedArea> areas) {
        return areas == null || areas.isEmpty() ? EMPTY : new ForeignStructureProtectionIndex(areas);
    }

    public List<ProtectedArea> areas() {
        return areas;
    }

    /**
     * Linear scan that returns true at the first area containing the column; area edges count as
     * inside.
     */
    public boolean blocksPoint(int x, int z) {
        for (ProtectedArea area : areas) {
            if (area.contains(x, z)) {
                return true;
            }
        }
        return false;
    }

    /** True when any column of the envelope, placed at the anchor, lies in a protected area. */
    public boolean blocksEnvelope(LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(envelope, "local-place envelope");
        Objects.requireNonNull(anchor, "envelope anchor");
        if (areas.isEmpty()) {
            return false;
        }
        for (LocalPlaceEnvelope.RowSpan row : envelope.rowSpans()) {
            // Long arithmetic keeps anchor plus row offset from wrapping near the int limits, so a
            // far anchor cannot wrap around into a protected area.
            long z = (long) anchor.z() + row.z();
            long minX = (long) anchor.x() + row.minX();
            long maxX = (long) anchor.x() + row.maxX();
            for (ProtectedArea area : areas) {
                // A row overlaps when its z lies within the area and its x span meets the area's x
                // range, with touching edges counting. A row at z 3 spanning x 5..8 is blocked by
                // an area spanning x 8..12 and z 0..3.
                if (z >= area.minZ() && z <= area.maxZ() && minX <= area.maxX() && maxX >= area.minX()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One protected rectangle, inclusive. */
    public record ProtectedArea(String sourceId, int minX, int minZ, int maxX, int maxZ) {
        public ProtectedArea {
            Objects.requireNonNull(sourceId, "protected area source");
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid protected area");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }
}

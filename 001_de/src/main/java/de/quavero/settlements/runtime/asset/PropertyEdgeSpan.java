/*
 * Models a run of blocks along one side of a property footprint, set in from that edge by an
 * inset, and turns it into block positions. The compact constructor checks only the run length and
 * the inset range. validateAgainst then checks the span against concrete bounds, and startPosition
 * and endPosition call it before mapping through point. transformAround resolves both endpoints,
 * moves them with CoordinateTransform, rotates the side and puts the endpoints in ascending order,
 * because the Transformed record re-checks alignment and order.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.Objects;

/** A contiguous, directly placeable property-frontage span expressed as one edge plus its inward offset. */
public record PropertyEdgeSpan(
        CardinalDirection side,
        int start,
        int end,
        int inset
) {
    public static final String MARKER_TYPE = "property_edge_span";
    public static final String ENCODING = "edge-offset-v1";
    public static final int MINIMUM_RUN_LENGTH = 5;
    public static final int MAXIMUM_INSET = 4;
    /**
     * Compares all four components, so two spans compare equal only when they are equal as
     * records, which keeps sorted output stable.
     */
    public static final Comparator<PropertyEdgeSpan> CANONICAL_ORDER =
            Comparator.comparingInt((PropertyEdgeSpan span) -> span.side().ordinal())
                    .thenComparingInt(PropertyEdgeSpan::start)
                    .thenComparingInt(PropertyEdgeSpan::end)
                    .thenComparingInt(PropertyEdgeSpan::inset);

    public PropertyEdgeSpan {
        Objects.requireNonNull(side, "side");
        // Because end >= start is tested first, the length test never sees a negative run.
        // Example: start 2, end 6 gives 5 blocks and is accepted, while end 5 gives 4 and is
        // rejected.
        if (start < 0 || end < start || end - start + 1 < MINIMUM_RUN_LENGTH) {
            throw new IllegalArgumentException("property edge span must be a non-negative inclusive run of at least five blocks");
        }
        if (inset < 0 || inset > MAXIMUM_INSET) {
            throw new IllegalArgumentException("property edge inset must be between zero and four blocks");
        }
    }

    /** The inclusive ordinal span length, checked against integer overflow. */
    public int length() {
        // The constructor makes the result at least five; addExact throws ArithmeticException
        // instead of wrapping.
        return Math.addExact(Math.subtractExact(end, start), 1);
    }

    /** Verifies that the authored property-local span and inset lie inside a horizontal property footprint. */
    public void validateAgainst(Geometry.Bounds propertyBounds) {
        Objects.requireNonNull(propertyBounds, "propertyBounds");
        Geometry.Dimensions dimensions = propertyBounds.dimensions();
        // A north or south span runs along x in point(), so it is bounded by the width and its
        // inset by the depth; east and west swap the two. Example: width 10 and depth 7 on NORTH
        // allow end up to 9, with the inset further capped at 4.
        int spanExtent = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? dimensions.width() : dimensions.depth();
        int insetExtent = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? dimensions.depth() : dimensions.width();
        // Only upper limits are checked here, since the constructor already guarantees start and
        // inset are non-negative.
        if (end >= spanExtent || inset >= insetExtent) {
            throw new IllegalArgumentException("property edge span lies outside the property bounds");
        }
    }

    /** Resolves the inclusive span start at the given ground level. */
    public Geometry.BlockPosition startPosition(Geometry.Bounds propertyBounds, int groundY) {
        // Validating first keeps point() from producing a position outside the property bounds.
        validateAgainst(propertyBounds);
        return point(propertyBounds, start, groundY);
    }

    /** Resolves the inclusive span end at the given ground level. */
    public Geometry.BlockPosition endPosition(Geometry.Bounds propertyBounds, int groundY) {
        validateAgainst(propertyBounds);
        return point(propertyBounds, end, groundY);
    }

    /** Rotates the resolved planner-space endpoints and inward edge direction into placed-world coordinates. */
    public Transformed transformAround(
            Geometry.Bounds propertyBounds,
            Geometry.BlockPosition sourceOrigin,
            Geometry.BlockPosition targetOrigin,
            Geometry.QuarterRotation rotation,
            boolean mirrored,
            int groundY) {
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        AssetTransform transform = new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirrored);
        Geometry.BlockPosition rotatedStart = CoordinateTransform.transformAround(
                startPosition(propertyBounds, groundY), sourceOrigin, targetOrigin, transform);
        Geometry.BlockPosition rotatedEnd = CoordinateTransform.transformAround(
                endPosition(propertyBounds, groundY), sourceOrigin, targetOrigin, transform);
        // Facing and CardinalDirection are bridged by constant name; valueOf throws
        // IllegalArgumentException if a name has no counterpart.
        CardinalDirection rotatedSide = CardinalDirection.valueOf(CoordinateTransform.transform(
                Geometry.Facing.valueOf(side.name()), transform).name());
        // The transform may reverse the endpoints; reorder them ascending along the span axis.
        boolean horizontalSide = rotatedSide == CardinalDirection.NORTH || rotatedSide == CardinalDirection.SOUTH;
        // For example, if a half-turn maps the start to x=7 and the end to x=3, the swap puts x=3
        // first.
        boolean swap = horizontalSide
                ? rotatedStart.x() > rotatedEnd.x()
                : rotatedStart.z() > rotatedEnd.z();
        // Without the swap, the Transformed constructor would reject a reversed pair.
        return new Transformed(rotatedSide, swap ? rotatedEnd : rotatedStart,
                swap ? rotatedStart : rotatedEnd, inset);
    }

    /**
     * The along offset is always measured from the min corner, while the inset goes inward from
     * min for NORTH and WEST and from max for SOUTH and EAST. Example: min (10, _, 20), max z 30,
     * SOUTH, along 2, inset 1 gives (12, y, 29).
     */
    private Geometry.BlockPosition point(Geometry.Bounds propertyBounds, int along, int y) {
        return switch (side) {
            case NORTH -> new Geometry.BlockPosition(
                    Math.addExact(propertyBounds.min().x(), along), y, Math.addExact(propertyBounds.min().z(), inset));
            case SOUTH -> new Geometry.BlockPosition(
                    Math.addExact(propertyBounds.min().x(), along), y, Math.subtractExact(propertyBounds.max().z(), inset));
            case WEST -> new Geometry.BlockPosition(
                    Math.addExact(propertyBounds.min().x(), inset), y, Math.addExact(propertyBounds.min().z(), along));
            case EAST -> new Geometry.BlockPosition(
                    Math.subtractExact(propertyBounds.max().x(), inset), y, Math.addExact(propertyBounds.min().z(), along));
        };
    }

    /** Validated property edge after an asset transform has moved it into placed-world coordinates. */
    public record Transformed(
            CardinalDirection side,
            Geometry.BlockPosition start,
            Geometry.BlockPosition end,
            int inset
    ) {
        public Transformed {
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            // Both endpoints must sit at one ground level.
            if (start.y() != end.y()) throw new IllegalArgumentException("transformed property edge span must be horizontal");
            // North and south edges must share z and ascend in x; east and west edges must share x
            // and ascend in z. The five-block minimum is not re-checked here.
            boolean alignedAndOrdered = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                    ? start.z() == end.z() && start.x() <= end.x()
                    : start.x() == end.x() && start.z() <= end.z();
            if (!alignedAndOrdered || inset < 0 || inset > PropertyEdgeSpan.MAXIMUM_INSET) {
                throw new IllegalArgumentException("invalid transformed property edge span");
            }
        }

        /** The inclusive span length along the edge axis. */
        public int length() {
            // Example: a north edge from x=3 to x=7 gives 5.
            return side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                    ? Math.addExact(Math.subtractExact(end.x(), start.x()), 1)
                    : Math.addExact(Math.subtractExact(end.z(), start.z()), 1);
        }
    }
}

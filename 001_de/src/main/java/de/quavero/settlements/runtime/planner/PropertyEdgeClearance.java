/*
 * Decides whether two placed buildings would leave fewer than MINIMUM_FREE_BLOCKS free blocks
 * between facing property edges. mayConflict is a coarse bounding-box screen. conflicts maps each
 * asset's edge spans into world coordinates (mirror, then quarter rotation, then anchor offset).
 * It reports a clash when some left/right span pair faces opposite ways, overlaps along the edge,
 * and has too small a gap across it. The class is stateless; an optional WorkMeter counts the span
 * pairs examined.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.runtime.asset.PropertyEdgeSpan;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class PropertyEdgeClearance {
    /**
     * True when the boxes are separated by 0 or 1 blocks on one axis and overlap on the other.
     * Example: x 0..5 versus 7..10 with overlapping z gives a gap of 1, so true. Boxes that
     * overlap on both axes, or are only diagonally close, give false.
     */
    static boolean mayConflict(Geometry.Bounds left, Geometry.Bounds right) {
        Objects.requireNonNull(left, "left bounds");
        Objects.requireNonNull(right, "right bounds");
        return (closeSeparatedIntervals(left.min().x(), left.max().x(), right.min().x(), right.max().x())
                && overlaps(left.min().z(), left.max().z(), right.min().z(), right.max().z()))
                || (closeSeparatedIntervals(left.min().z(), left.max().z(), right.min().z(), right.max().z())
                && overlaps(left.min().x(), left.max().x(), right.min().x(), right.max().x()));
    }

    /**
     * Convenience overload that pulls spans, property bounds and origin from each asset.
     */
    static boolean conflicts(
            RuntimeBuildingAsset left, int leftAnchorX, int leftAnchorZ, Geometry.QuarterRotation leftRotation, boolean leftMirrored,
            RuntimeBuildingAsset right, int rightAnchorX, int rightAnchorZ, Geometry.QuarterRotation rightRotation, boolean rightMirrored,
            WorkMeter workMeter) {
        Objects.requireNonNull(left, "left asset");
        Objects.requireNonNull(right, "right asset");
        return conflicts(left.propertyEdgeSpans(), left.propertyBounds(), left.origin(), leftAnchorX, leftAnchorZ,
                leftRotation, leftMirrored,
                right.propertyEdgeSpans(), right.propertyBounds(), right.origin(), rightAnchorX, rightAnchorZ,
                rightRotation, rightMirrored, workMeter);
    }

    static boolean conflicts(
            List<PropertyEdgeSpan> leftSpans, Geometry.Bounds leftBounds, Geometry.BlockPosition leftOrigin,
            int leftAnchorX, int leftAnchorZ, Geometry.QuarterRotation leftRotation, boolean leftMirrored,
            List<PropertyEdgeSpan> rightSpans, Geometry.Bounds rightBounds, Geometry.BlockPosition rightOrigin,
            int rightAnchorX, int rightAnchorZ, Geometry.QuarterRotation rightRotation, boolean rightMirrored,
            WorkMeter workMeter) {
        Objects.requireNonNull(leftSpans, "left spans");
        Objects.requireNonNull(rightSpans, "right spans");
        // No spans means no conflict, and the meter is not called.
        if (leftSpans.isEmpty() || rightSpans.isEmpty()) return false;
        for (int li = 0; li < leftSpans.size(); li++) {
            PropertyEdgeSpan left = leftSpans.get(li);
            for (int ri = 0; ri < rightSpans.size(); ri++) {
                PropertyEdgeSpan right = rightSpans.get(ri);
                // Ticks once per pair tested, up to and including the first conflicting pair. A
                // null meter skips counting.
                if (workMeter != null) workMeter.examine();
                if (conflicts(left, leftBounds, leftOrigin, leftAnchorX, leftAnchorZ, leftRotation,
                        leftMirrored, right, rightBounds, rightOrigin, rightAnchorX, rightAnchorZ,
                        rightRotation, rightMirrored)) return true;
            }
        }
        return false;
    }

    static boolean conflicts(
            PropertyEdgeSpan left, Geometry.Bounds leftBounds, Geometry.BlockPosition leftOrigin,
            int leftAnchorX, int leftAnchorZ, Geometry.QuarterRotation leftRotation, boolean leftMirrored,
            PropertyEdgeSpan right, Geometry.Bounds rightBounds, Geometry.BlockPosition rightOrigin,
            int rightAnchorX, int rightAnchorZ, Geometry.QuarterRotation rightRotation, boolean rightMirrored) {
        Objects.requireNonNull(left, "left span");
        Objects.requireNonNull(right, "right span");
        // Sides are compared in world orientation, using the same mirror and rotation as the span
        // positions.
        CardinalDirection leftSide = transformedSide(left.side(), leftRotation, leftMirrored);
        CardinalDirection rightSide = transformedSide(right.side(), rightRotation, rightMirrored);
        // Only opposite-facing edges can face each other, for example EAST against WEST.
        if (leftSide.opposite() != rightSide) return false;
        int leftFirstX = worldX(left, left.start(), leftBounds, leftOrigin, leftAnchorX, leftRotation, leftMirrored);
        int leftFirstZ = worldZ(left, left.start(), leftBounds, leftOrigin, leftAnchorZ, leftRotation, leftMirrored);
        int leftLastX = worldX(left, left.end(), leftBounds, leftOrigin, leftAnchorX, leftRotation, leftMirrored);
        int leftLastZ = worldZ(left, left.end(), leftBounds, leftOrigin, leftAnchorZ, leftRotation, leftMirrored);
        int rightFirstX = worldX(right, right.start(), rightBounds, rightOrigin, rightAnchorX, rightRotation, rightMirrored);
        int rightFirstZ = worldZ(right, right.start(), rightBounds, rightOrigin, rightAnchorZ, rightRotation, rightMirrored);
        int rightLastX = worldX(right, right.end(), rightBounds, rightOrigin, rightAnchorX, rightRotation, rightMirrored);
        int rightLastZ = worldZ(right, right.end(), rightBounds, rightOrigin, rightAnchorZ, rightRotation, rightMirrored);
        // NORTH and SOUTH spans run along x (see localX), so overlap is measured in x and the gap
        // in z; otherwise the axes swap.
        boolean sharedSideIsVertical = leftSide == CardinalDirection.NORTH || leftSide == CardinalDirection.SOUTH;
        int leftSharedMin = sharedSideIsVertical ? Math.min(leftFirstX, leftLastX) : Math.min(leftFirstZ, leftLastZ);
        int leftSharedMax = sharedSideIsVertical ? Math.max(leftFirstX, leftLastX) : Math.max(leftFirstZ, leftLastZ);
        int rightSharedMin = sharedSideIsVertical ? Math.min(rightFirstX, rightLastX) : Math.min(rightFirstZ, rightLastZ);
        int rightSharedMax = sharedSideIsVertical ? Math.max(rightFirstX, rightLastX) : Math.max(rightFirstZ, rightLastZ);
        // Ranges are inclusive, so spans that share only an endpoint still count as overlapping.
        if (leftSharedMax < rightSharedMin || rightSharedMax < leftSharedMin) return false;
        // The cross-edge coordinate is constant along a span, so the first endpoint suffices.
        int leftOffset = sharedSideIsVertical ? leftFirstZ : leftFirstX;
        int rightOffset = sharedSideIsVertical ? rightFirstZ : rightFirstX;
        int distance;
        // The other edge must lie on the side the left edge faces. Example: left EAST at x=10 and
        // right at x=12 gives 12-10-1 = 1 free block, a conflict; at x=13 it gives 2, which is
        // allowed.
        if (leftSide == CardinalDirection.EAST && leftOffset < rightOffset
                || leftSide == CardinalDirection.SOUTH && leftOffset < rightOffset) {
            distance = Math.subtractExact(Math.subtractExact(rightOffset, leftOffset), 1);
        } else if (leftSide == CardinalDirection.WEST && rightOffset < leftOffset
                || leftSide == CardinalDirection.NORTH && rightOffset < leftOffset) {
            distance = Math.subtractExact(Math.subtractExact(leftOffset, rightOffset), 1);
        } else {
            // Edges facing away from each other, or at the same offset, never conflict.
            return false;
        }
        return distance < MINIMUM_FREE_BLOCKS;
    }

    /**
     * The span point is made relative to origin, x is negated if mirrored, then a quarter rotation
     * is applied and anchorX added. Example: relative (3,1) under EAST gives x = -1. This must
     * stay consistent with worldZ and transformedSide.
     */
    private static int worldX(
            PropertyEdgeSpan span, int sampleAlongSide, Geometry.Bounds bounds, Geometry.BlockPosition origin,
            int anchorX, Geometry.QuarterRotation rotation, boolean mirrored) {
        int localX = localX(span, sampleAlongSide, bounds);
        int localZ = localZ(span, sampleAlongSide, bounds);
        int relativeX = Math.subtractExact(localX, origin.x());
        int relativeZ = Math.subtractExact(localZ, origin.z());
        if (mirrored) relativeX = Math.negateExact(relativeX);
        int cornerX = switch (rotation) {
            case NORTH -> relativeX;
            case EAST -> Math.negateExact(relativeZ);
            case SOUTH -> Math.negateExact(relativeX);
            case WEST -> relativeZ;
        };
        return Math.addExact(anchorX, cornerX);
    }

    /**
     * Z counterpart of worldX. Example: relative (3,1) under EAST gives z = 3.
     */
    private static int worldZ(
            PropertyEdgeSpan span, int sampleAlongSide, Geometry.Bounds bounds, Geometry.BlockPosition origin,
            int anchorZ, Geometry.QuarterRotation rotation, boolean mirrored) {
        int localX = localX(span, sampleAlongSide, bounds);
        int localZ = localZ(span, sampleAlongSide, bounds);
        int relativeX = Math.subtractExact(localX, origin.x());
        int relativeZ = Math.subtractExact(localZ, origin.z());
        if (mirrored) relativeX = Math.negateExact(relativeX);
        int cornerZ = switch (rotation) {
            case NORTH -> relativeZ;
            case EAST -> relativeX;
            case SOUTH -> Math.negateExact(relativeZ);
            case WEST -> Math.negateExact(relativeX);
        };
        return Math.addExact(anchorZ, cornerZ);
    }

    /**
     * Edges running along x sample from min x. EAST and WEST edges sit inset inward from max x and
     * min x respectively.
     */
    private static int localX(PropertyEdgeSpan span, int sampleAlongSide, Geometry.Bounds bounds) {
        return switch (span.side()) {
            case NORTH, SOUTH -> Math.addExact(bounds.min().x(), sampleAlongSide);
            case EAST -> Math.subtractExact(bounds.max().x(), span.inset());
            case WEST -> Math.addExact(bounds.min().x(), span.inset());
        };
    }

    /**
     * NORTH and SOUTH edges sit inset inward from min z and max z. EAST and WEST edges sample
     * along z from min z.
     */
    private static int localZ(PropertyEdgeSpan span, int sampleAlongSide, Geometry.Bounds bounds) {
        return switch (span.side()) {
            case NORTH -> Math.addExact(bounds.min().z(), span.inset());
            case SOUTH -> Math.subtractExact(bounds.max().z(), span.inset());
            case EAST, WEST -> Math.addExact(bounds.min().z(), sampleAlongSide);
        };
    }

    /**
     * Applies the same mirror and rotation as worldX and worldZ to the side's step vector, then
     * finds the direction with the resulting step.
     */
    private static CardinalDirection transformedSide(
            CardinalDirection side, Geometry.QuarterRotation rotation, boolean mirrored) {
        int localStepX = mirrored ? -side.stepX() : side.stepX();
        int localStepZ = side.stepZ();
        int stepX;
        int stepZ;
        switch (rotation) {
            case NORTH -> {
                stepX = localStepX;
                stepZ = localStepZ;
            }
            case EAST -> {
                stepX = -localStepZ;
                stepZ = localStepX;
            }
            case SOUTH -> {
                stepX = -localStepX;
                stepZ = -localStepZ;
            }
            case WEST -> {
                stepX = localStepZ;
                stepZ = -localStepX;
            }
            // Needed so stepX and stepZ are definitely assigned; the four rotations never reach
            // it.
            default -> throw new AssertionError("unreachable quarter rotation");
        }
        return Arrays.stream(CardinalDirection.values())
                .filter(direction -> direction.stepX() == stepX && direction.stepZ() == stepZ)
                .findFirst()
                .orElseThrow(() -> new AssertionError("transformed hedge side is not cardinal"));
    }

    /**
     * Long arithmetic keeps the gap from overflowing at extreme coordinates. Touching or
     * overlapping intervals return false; adjacent ones (leftMax+1 == rightMin) have gap 0.
     */
    private static boolean closeSeparatedIntervals(int leftMin, int leftMax, int rightMin, int rightMax) {
        long gap;
        if (leftMax < rightMin) {
            gap = (long) rightMin - leftMax - 1L;
        } else if (rightMax < leftMin) {
            gap = (long) leftMin - rightMax - 1L;
        } else {
            return false;
        }
        return gap < MINIMUM_FREE_BLOCKS;
    }

    private static boolean overlaps(int leftMin, int leftMax, int rightMin, int rightMax) {
        return leftMax >= rightMin && rightMax >= leftMin;
    }

    /**
     * Callback invoked once per span pair compared.
     */
    interface WorkMeter {
        void examine();
    }

    /**
     * A gap of 0 or 1 free blocks between facing edges counts as a conflict.
     */
    static final int MINIMUM_FREE_BLOCKS = 2;

    private PropertyEdgeClearance() { }
}

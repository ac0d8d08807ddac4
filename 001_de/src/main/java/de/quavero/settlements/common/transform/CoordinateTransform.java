/*
 * Maps authored block positions, boxes and facings into world space for a placed asset.
 * transformAround for a position shifts it into source-local space, lets transform mirror and
 * rotate it about (0, 0, 0), then shifts it by the placed origin. The Bounds overload runs both
 * corners through that path and re-sorts them. transform for a Facing applies the same
 * mirror-then-turn order to directions.
 */
package de.quavero.settlements.common.transform;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Facing;

import java.util.Objects;

/**
 * Places authored coordinates in the world the way a structure template is placed: relative to
 * the source origin, mirrored front to back (X negated) first, then turned clockwise about Y, then
 * moved to the placed origin. Exact arithmetic throws on int overflow.
 */
public final class CoordinateTransform {
    private CoordinateTransform() {}

    /** placedOrigin + T(position - sourceOrigin). */
    public static BlockPosition transformAround(BlockPosition position, BlockPosition sourceOrigin,
                                                BlockPosition placedOrigin, AssetTransform transform) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(placedOrigin, "placedOrigin");
        // Subtract, transform, then add, so the turn happens about the asset's source origin and
        // not the world origin. Example: position (12, 64, 5), source (10, 64, 5), placed (100,
        // 70, 200), EAST with no mirror. Local (2, 0, 0) becomes (0, 0, 2), and the result is
        // (100, 70, 202).
        BlockPosition local = transform(new BlockPosition(
                Math.subtractExact(position.x(), sourceOrigin.x()),
                Math.subtractExact(position.y(), sourceOrigin.y()),
                Math.subtractExact(position.z(), sourceOrigin.z())), transform);
        return new BlockPosition(
                Math.addExact(placedOrigin.x(), local.x()),
                Math.addExact(placedOrigin.y(), local.y()),
                Math.addExact(placedOrigin.z(), local.z()));
    }

    /** Both corners are transformed; the result is the box they span. */
    public static Bounds transformAround(Bounds bounds, BlockPosition sourceOrigin,
                                         BlockPosition placedOrigin, AssetTransform transform) {
        Objects.requireNonNull(bounds, "bounds");
        // Rotation can swap which corner holds the smaller coordinate, so a component-wise min and
        // max rebuild a proper box. For example, SOUTH turns local corners (0, 0, 0) and (3, 2, 1)
        // into (0, 0, 0) and (-3, 2, -1), giving min (-3, 0, -1) and max (0, 2, 0).
        BlockPosition a = transformAround(bounds.min(), sourceOrigin, placedOrigin, transform);
        BlockPosition b = transformAround(bounds.max(), sourceOrigin, placedOrigin, transform);
        return new Bounds(
                new BlockPosition(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new BlockPosition(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())));
    }

    /** Transforms a position relative to the pivot (0, 0, 0). */
    public static BlockPosition transform(BlockPosition position, AssetTransform transform) {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(transform, "transform");
        // X is negated before the turn, so the result depends on that order; negateExact throws
        // for Integer.MIN_VALUE.
        int x = transform.mirror() ? Math.negateExact(position.x()) : position.x();
        int z = position.z();
        // y never changes. EAST maps (1, 0, 0) to (0, 0, 1) and (0, 0, 1) to (-1, 0, 0); SOUTH
        // negates both x and z.
        return switch (transform.rotation()) {
            case NORTH -> new BlockPosition(x, position.y(), z);
            case EAST -> new BlockPosition(Math.negateExact(z), position.y(), x);
            case SOUTH -> new BlockPosition(Math.negateExact(x), position.y(), Math.negateExact(z));
            case WEST -> new BlockPosition(z, position.y(), Math.negateExact(x));
        };
    }

    /** The facing an authored side has after mirroring (east and west swap) and turning. */
    public static Facing transform(Facing facing, AssetTransform transform) {
        Objects.requireNonNull(facing, "facing");
        Objects.requireNonNull(transform, "transform");
        // Positions mirror by negating X, so only the east and west facings swap; every other
        // facing passes through unchanged before the turn.
        Facing mirrored = !transform.mirror() ? facing : switch (facing) {
            case EAST -> Facing.WEST;
            case WEST -> Facing.EAST;
            default -> facing;
        };
        return mirrored.clockwise(transform.rotation().quarterTurnsClockwise());
    }
}

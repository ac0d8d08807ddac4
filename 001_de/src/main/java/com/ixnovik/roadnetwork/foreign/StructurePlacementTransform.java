/*
 * Maps coordinates between an observed world structure and a reusable profile's canonical local
 * frame using one of four quarter turns about the vertical axis. The dimension, box, entry and
 * orientation conversions all reject mirrored transforms first through requireUnmirrored. The
 * private forward and inverse methods are a matched pair that both take the canonical footprint:
 * forward sends canonical X/Z to world-relative X/Z, and inverse sends them back. Footprint
 * conversion swaps width and depth for the 90-degree turns, and rootSha256 hashes only the
 * rotation and mirror names under a fixed tag.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.EntryOrientation;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Transform between an observed world structure frame and a reusable
 * profile's canonical local frame.
 */
public record StructurePlacementTransform(StructurePlacementTransform.QuarterTurn rotation,
                                          StructurePlacementTransform.Mirror mirror) {
    public StructurePlacementTransform {
        Objects.requireNonNull(rotation, "rotation");
        Objects.requireNonNull(mirror, "mirror");
    }

    /**
     * Mirrored transforms are not supported for reusable templates.
     */
    public boolean reusableTemplateSupported() {
        return mirror == Mirror.NONE;
    }

    /**
     * Converts an observed world footprint to canonical dimensions.
     */
    public Footprint canonicalFootprint(Footprint observedWorldFootprint) {
        Objects.requireNonNull(observedWorldFootprint, "observedWorldFootprint");
        requireUnmirrored();
        return switch (rotation) {
            case NONE, CLOCKWISE_180 -> observedWorldFootprint;
            // Quarter turns swap the horizontal axes, so width and depth trade places while height
            // is kept; for example, a world footprint 5 wide and 8 deep becomes 8 wide and 5 deep.
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> new Footprint(
                    observedWorldFootprint.depth(),
                    observedWorldFootprint.height(),
                    observedWorldFootprint.width());
        };
    }

    /**
     * Converts canonical dimensions back to the observed world frame.
     */
    public Footprint worldFootprint(Footprint canonicalFootprint) {
        Objects.requireNonNull(canonicalFootprint, "canonicalFootprint");
        requireUnmirrored();
        // The width/depth swap is its own inverse, so this uses the same formula as
        // canonicalFootprint.
        return switch (rotation) {
            case NONE, CLOCKWISE_180 -> canonicalFootprint;
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> new Footprint(
                    canonicalFootprint.depth(),
                    canonicalFootprint.height(),
                    canonicalFootprint.width());
        };
    }

    /**
     * Converts an observed relative box into canonical local space.
     */
    public BlockBox canonicalizeRelativeBox(BlockBox observedRelativeBox,
                                            Footprint observedWorldFootprint) {
        Objects.requireNonNull(observedRelativeBox, "observedRelativeBox");
        Objects.requireNonNull(observedWorldFootprint, "observedWorldFootprint");
        requireUnmirrored();

        // inverse works in canonical dimensions, so the world footprint is converted before any
        // corner is mapped.
        Footprint canonicalFootprint = canonicalFootprint(
                observedWorldFootprint);
        // All four XZ corners are mapped and the extremes kept, because a turn can send any corner
        // to the minimum; Y bounds are copied unchanged. For example, under CLOCKWISE_90 with a
        // world width of 5, X 1..2 and Z 0..3 become canonical X 0..3 and Z 2..3.
        int left = Integer.MAX_VALUE;
        int back = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int front = Integer.MIN_VALUE;
        for (int x : new int[] {
                observedRelativeBox.minX(), observedRelativeBox.maxX() }) {
            for (int z : new int[] {
                    observedRelativeBox.minZ(), observedRelativeBox.maxZ() }) {
                Point mapped = inverse(x, z, canonicalFootprint);
                left = Math.min(left, mapped.x());
                back = Math.min(back, mapped.z());
                right = Math.max(right, mapped.x());
                front = Math.max(front, mapped.z());
            }
        }
        return new BlockBox(left, observedRelativeBox.minY(), back,
                right, observedRelativeBox.maxY(), front);
    }

    /**
     * Converts a canonical entry into the coordinates of the observed world
     * box. The entry must lie on an outward face of the canonical footprint,
     * and the transformed entry on an outward face of the world box.
     */
    public EntryPoint transformEntry(RelativeStructureEntry entry,
                                     Footprint canonicalFootprint,
                                     BlockBox observedWorldBox) {
        Objects.requireNonNull(entry, "entry");
        Objects.requireNonNull(canonicalFootprint, "canonicalFootprint");
        Objects.requireNonNull(observedWorldBox, "observedWorldBox");
        requireUnmirrored();
        // Rejects an entry that is not on an outward face of the canonical footprint, and a world
        // box whose width, height and depth differ from the footprint turned back into world
        // dimensions.
        if (!entry.isExactOutwardFaceOf(canonicalFootprint)
                || !worldFootprint(canonicalFootprint).equals(new Footprint(
                observedWorldBox.width(), observedWorldBox.height(),
                observedWorldBox.depth()))) {
            throw new IllegalArgumentException("PLACEMENT_TRANSFORM_GEOMETRY_MISMATCH");
        }

        EntryOrientation orientation = rotate(entry.orientation());
        // The entry's cells run from -(width/2) to width-1-width/2 around its stored position,
        // e.g. -1..1 for width 3 and -2..1 for width 4; NORTH and SOUTH entries span X, EAST and
        // WEST entries span Z.
        int centerOffset = -(entry.width() / 2);
        int lastOffset = centerOffset + entry.width() - 1;
        // Both accumulators keep minimums over the mapped cells: the lowest mapped X and the
        // lowest mapped Z.
        int firstCoordinate = Integer.MAX_VALUE;
        int lastCoordinate = Integer.MAX_VALUE;
        for (int offset = centerOffset; offset <= lastOffset; offset++) {
            int x = entry.x();
            int z = entry.z();
            if (entry.orientation() == EntryOrientation.NORTH
                    || entry.orientation() == EntryOrientation.SOUTH) {
                x = Math.addExact(x, offset);
            } else {
                z = Math.addExact(z, offset);
            }
            Point mapped = forward(x, z, canonicalFootprint);
            firstCoordinate = Math.min(firstCoordinate,
                    mapped.x());
            lastCoordinate = Math.min(lastCoordinate,
                    mapped.z());
        }
        // Adding width/2 to the low end keeps the same off-center convention after a turn reverses
        // the span. Under CLOCKWISE_180 in a 10-wide footprint, a width-4 NORTH entry at X 5
        // covers cells 3..6, which map to 6..3, so the result is 3 + 2 = 5 rather than the direct
        // mapping 9 - 5 = 4.
        int transformedX = firstCoordinate + entry.width() / 2;
        int transformedZ = lastCoordinate + entry.width() / 2;
        // On the axis the rotated entry faces along, the coordinate is the forwarded position of
        // the entry itself, replacing the span-derived value.
        if (orientation == EntryOrientation.NORTH
                || orientation == EntryOrientation.SOUTH) {
            transformedZ = forward(entry.x(), entry.z(),
                    canonicalFootprint).z();
        } else {
            transformedX = forward(entry.x(), entry.z(),
                    canonicalFootprint).x();
        }
        // Results are offsets from the world box minimum, and the entry's Y carries over
        // unchanged; addExact throws ArithmeticException on int overflow.
        EntryPoint transformed = new EntryPoint(
                Math.addExact(observedWorldBox.minX(), transformedX),
                Math.addExact(observedWorldBox.minY(), entry.y()),
                Math.addExact(observedWorldBox.minZ(), transformedZ),
                orientation, entry.width());
        // This check ensures a caller only receives an entry that lies on an outward face of the
        // observed world box.
        if (!transformed.isExactOutwardFaceOf(observedWorldBox)) {
            throw new IllegalArgumentException("TRANSFORMED_ENTRY_IS_NOT_OUTWARD_FACE");
        }
        return transformed;
    }

    /**
     * Turns a compass orientation by the same quarter turn; e.g. NORTH becomes EAST under
     * CLOCKWISE_90 and WEST under COUNTERCLOCKWISE_90.
     */
    public EntryOrientation rotate(EntryOrientation orientation) {
        Objects.requireNonNull(orientation, "orientation");
        requireUnmirrored();
        return switch (rotation) {
            case NONE -> orientation;
            case CLOCKWISE_90 -> switch (orientation) {
                case NORTH -> EntryOrientation.EAST;
                case EAST -> EntryOrientation.SOUTH;
                case SOUTH -> EntryOrientation.WEST;
                case WEST -> EntryOrientation.NORTH;
            };
            case CLOCKWISE_180 -> switch (orientation) {
                case NORTH -> EntryOrientation.SOUTH;
                case EAST -> EntryOrientation.WEST;
                case SOUTH -> EntryOrientation.NORTH;
                case WEST -> EntryOrientation.EAST;
            };
            case COUNTERCLOCKWISE_90 -> switch (orientation) {
                case NORTH -> EntryOrientation.WEST;
                case EAST -> EntryOrientation.NORTH;
                case SOUTH -> EntryOrientation.EAST;
                case WEST -> EntryOrientation.SOUTH;
            };
        };
    }

    /**
     * Canonical SHA-256 root of this transform's rotation and mirror.
     */
    public String rootSha256() {
        // Enum names rather than ordinals are hashed after a fixed versioned tag, so reordering
        // the constants leaves the root unchanged, while renaming one changes it.
        return new CanonicalSha256(
                "dtc-road-network:structure-placement-transform:v1")
                .put(rotation.name()).put(mirror.name()).finish();
    }

    /**
     * Canonical to world-relative: with canonical depth D, CLOCKWISE_90 sends (x, z) to (D-1-z,
     * x); for example, canonical (0, 4) with D = 5 maps to (0, 0).
     */
    private Point forward(int x, int z, Footprint footprint) {
        return switch (rotation) {
            case NONE -> new Point(x, z);
            case CLOCKWISE_90 -> new Point(Math.subtractExact(
                    footprint.depth() - 1, z), x);
            case CLOCKWISE_180 -> new Point(Math.subtractExact(
                    footprint.width() - 1, x), Math.subtractExact(
                    footprint.depth() - 1, z));
            case COUNTERCLOCKWISE_90 -> new Point(z, Math.subtractExact(
                    footprint.width() - 1, x));
        };
    }

    /**
     * Undoes forward for the same canonical footprint: under CLOCKWISE_90, world (0, 0) returns to
     * (0, D-1); subtractExact throws on int overflow.
     */
    private Point inverse(int x, int z, Footprint footprint) {
        return switch (rotation) {
            case NONE -> new Point(x, z);
            case CLOCKWISE_90 -> new Point(z, Math.subtractExact(
                    footprint.depth() - 1, x));
            case CLOCKWISE_180 -> new Point(Math.subtractExact(
                    footprint.width() - 1, x), Math.subtractExact(
                    footprint.depth() - 1, z));
            case COUNTERCLOCKWISE_90 -> new Point(Math.subtractExact(
                    footprint.width() - 1, z), x);
        };
    }

    /**
     * Only Mirror.NONE passes; LEFT_RIGHT and FRONT_BACK throw IllegalArgumentException from every
     * geometric conversion.
     */
    private void requireUnmirrored() {
        if (!reusableTemplateSupported()) {
            throw new IllegalArgumentException(
                    "MIRRORED_REUSABLE_TEMPLATE_UNSUPPORTED");
        }
    }

    private record Point(int x, int z) {
    }

    public enum QuarterTurn { NONE, CLOCKWISE_90, CLOCKWISE_180,
        COUNTERCLOCKWISE_90 }

    /**
     * All three values can be built and are hashed by rootSha256, but the geometric methods accept
     * only NONE.
     */
    public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
}

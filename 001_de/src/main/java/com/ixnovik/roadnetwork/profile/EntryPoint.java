/*
 * Value for one entrance, checked on construction, with a test that its whole opening sits on the
 * box face its orientation names.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;

/**
 * An entrance in world coordinates: the centre cell of an opening {@code width} wide on the face
 * the orientation names. The opening spans offsets {@code -(width / 2)} .. {@code -(width / 2) + width - 1}
 * from the centre along the face.
 */
public record EntryPoint(int x, int y, int z, EntryOrientation orientation, int width) {
    public EntryPoint {
        Objects.requireNonNull(orientation, "orientation");
        if (width < 1) {
            throw new IllegalArgumentException("entry width must be positive");
        }
    }

    /** Whether the whole opening lies on the box face the orientation names. */
    public boolean isExactOutwardFaceOf(BlockBox box) {
        if (y < box.minY() || y > box.maxY()) {
            return false;
        }
        // Integer division puts the centre left of the middle for even widths: width 4 gives
        // offsets -2..1, and width 5 gives -2..2.
        int first = -(width / 2);
        int last = first + width - 1;
        return switch (orientation) {
            // North and south faces are the z extremes, so the opening runs along x; west and east
            // are the x extremes, so it runs along z.
            case NORTH -> z == box.minZ() && x + first >= box.minX() && x + last <= box.maxX();
            case SOUTH -> z == box.maxZ() && x + first >= box.minX() && x + last <= box.maxX();
            case WEST -> x == box.minX() && z + first >= box.minZ() && z + last <= box.maxZ();
            case EAST -> x == box.maxX() && z + first >= box.minZ() && z + last <= box.maxZ();
        };
    }
}

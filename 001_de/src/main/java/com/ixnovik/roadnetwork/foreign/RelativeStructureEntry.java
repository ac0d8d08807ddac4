/*
 * An entrance given in a structure's canonical local frame, with position, orientation and
 * positive width. It can be checked against a canonical footprint and moved into world coordinates
 * through a placement transform.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.EntryOrientation;
import com.ixnovik.roadnetwork.profile.EntryPoint;
import com.ixnovik.roadnetwork.profile.Footprint;

import java.util.Objects;

/** An entrance in a structure's canonical local frame (minimum corner at 0, 0, 0). */
public record RelativeStructureEntry(int x, int y, int z, EntryOrientation orientation, int width) {
    public RelativeStructureEntry {
        Objects.requireNonNull(orientation, "orientation");
        // Widths of zero or less are rejected.
        if (width < 1) {
            throw new IllegalArgumentException("entry width must be positive");
        }
    }

    /** Whether the opening lies on the outward face of the footprint the orientation names. */
    public boolean isExactOutwardFaceOf(Footprint footprint) {
        // Reuses the EntryPoint face test on the footprint as a box with its minimum corner at the
        // origin. Example: a footprint with width 5, height 4 and depth 7 becomes the box from
        // (0,0,0) to (4,3,6).
        return new EntryPoint(x, y, z, orientation, width).isExactOutwardFaceOf(
                new BlockBox(0, 0, 0, footprint.width() - 1, footprint.height() - 1, footprint.depth() - 1));
    }

    /** The entrance in world coordinates for a structure placed in {@code worldBox}. */
    public EntryPoint translateTo(BlockBox worldBox, Footprint canonicalFootprint,
                                  StructurePlacementTransform transform) {
        // All rotation and offset work is done by the transform; this record only supplies itself.
        return transform.transformEntry(this, canonicalFootprint, worldBox);
    }
}

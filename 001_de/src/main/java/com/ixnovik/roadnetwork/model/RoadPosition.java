/*
 * Holds a block position tagged with its dimension, with a fixed sort order and a text token for
 * hashing.
 */
package com.ixnovik.roadnetwork.model;

import com.ixnovik.roadnetwork.profile.ResourceId;

import java.util.Comparator;
import java.util.Objects;

/** A block position in a dimension. */
public record RoadPosition(String dimension, int x, int y, int z) {
    /** By dimension, then x, y, z. */
    public static final Comparator<RoadPosition> CANONICAL_ORDER = Comparator.comparing(RoadPosition::dimension)
            .thenComparingInt(RoadPosition::x)
            .thenComparingInt(RoadPosition::y)
            .thenComparingInt(RoadPosition::z);

    public RoadPosition {
        Objects.requireNonNull(dimension, "dimension");
        // Accepts only a dimension whose ResourceId text form is exactly the given string; any
        // other spelling is rejected here.
        if (!ResourceId.of(dimension).toString().equals(dimension)) {
            throw new IllegalArgumentException("dimension must be a full resource id: " + dimension);
        }
    }

    /** A fixed text form for hashing: dimension and coordinates, e.g. "minecraft:overworld|12|64|-3". */
    public String canonicalToken() {
        // Negative coordinates keep their minus sign, and the bar separator keeps x=1, y=23 apart
        // from x=12, y=3.
        return dimension + "|" + x + "|" + y + "|" + z;
    }
}

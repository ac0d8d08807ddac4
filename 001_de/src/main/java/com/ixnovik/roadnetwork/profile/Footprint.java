/*
 * Block size of a structure with each axis at least one; the area is computed as a long so that
 * width times depth cannot overflow int.
 */
package com.ixnovik.roadnetwork.profile;

/** Size of a structure in blocks: width along x, height, depth along z. */
public record Footprint(int width, int height, int depth) {
    public Footprint {
        if (width < 1 || height < 1 || depth < 1) {
            throw new IllegalArgumentException("footprint must be at least one block on each axis");
        }
    }

    public long horizontalArea() {
        return (long) width * depth;
    }
}

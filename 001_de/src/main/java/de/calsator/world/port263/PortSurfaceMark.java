/*
 * Declares a single binding call; given the index shown, the array covers 256 entries, one for
 * each column of the chunk.
 */
package de.calsator.world.port263;

/**
 * Implemented (by mixin) on the surface rule context: binds the ground heights of the chunk's
 * 16 x 16 columns (index {@code (z & 15) << 4 | x & 15}, {@code Integer.MIN_VALUE} for a column
 * without ground) that the context then respects as the minimum surface.
 */
public interface PortSurfaceMark {
    void b7stadtbild$bindGround(int[] groundHeights);
}

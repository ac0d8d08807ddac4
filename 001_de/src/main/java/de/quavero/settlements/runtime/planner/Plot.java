/*
 * Immutable building lot: id, grid cell, the side facing its road, and width and depth in blocks.
 */
package de.quavero.settlements.runtime.planner;

public record Plot(
        String id,
        GridPos cell,
        CardinalDirection frontage,
        int widthBlocks,
        int depthBlocks) {
}

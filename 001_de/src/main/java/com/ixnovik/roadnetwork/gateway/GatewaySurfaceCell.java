/*
 * Keeps one gateway cross-section cell as a plain value, built by the flat-profile code from a
 * city contract's cells.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.Objects;

/**
 * One cell of a gateway cross-section on the road's side: its lateral offset from the gateway
 * centre line, the surface block the road continues on and that block's state text.
 */
public record GatewaySurfaceCell(int lateralOffset, SurfaceBlock surfaceBlock, String blockState) {
    /**
     * Offsets may be negative or zero; only the block and its state text must be present.
     */
    public GatewaySurfaceCell {
        Objects.requireNonNull(surfaceBlock, "surfaceBlock");
        Objects.requireNonNull(blockState, "blockState");
    }

    /** A block position in the world. */
    public record SurfaceBlock(int x, int y, int z) {
    }
}

/*
 * Holds the world footprint record that certifies terraced native targets; its constructor rejects
 * empty rectangles and any far edge that would overflow an int chunk coordinate.
 */
package com.ixnovik.cities.compat.lostcities;

/**
 * Certification of terraced native targets against the world. A target tile is certified by the
 * world footprint of the native placement it belongs to: all tiles of one placement carry the
 * same footprint.
 */
public final class DtcTerracedTargetCertification {
    private DtcTerracedTargetCertification() {
    }

    /** The chunk rectangle a native placement covers in the world (absolute chunk coordinates). */
    public record WorldFootprint(int minimumChunkX, int minimumChunkZ, int widthChunks, int depthChunks) {
        public WorldFootprint {
            // A width or depth of 0 or below is rejected, so every footprint contains at least one
            // chunk.
            if (widthChunks < 1 || depthChunks < 1) {
                throw new IllegalArgumentException("Terraced world footprint must cover at least one chunk");
            }
            // The far edge must stay representable, so every chunk of the footprint has a coordinate.
            Math.addExact(minimumChunkX, widthChunks - 1);
            Math.addExact(minimumChunkZ, depthChunks - 1);
        }
    }
}

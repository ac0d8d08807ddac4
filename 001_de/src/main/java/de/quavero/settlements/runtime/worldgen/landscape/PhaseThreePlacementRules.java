/*
 * Bounds checks that decide whether a placement centred on a block fits inside the given chunk
 * horizontally and inside the build height vertically.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

import net.minecraft.world.level.ChunkPos;

public final class PhaseThreePlacementRules {
    private PhaseThreePlacementRules() {
    }

    /**
     * True when the square of the given margin around x,z stays within the four values returned by
     * the chunk's m_45604_, m_45608_, m_45605_ and m_45609_; a margin of 0 tests the point alone.
     */
    public static boolean insideCenterChunk(ChunkPos chunk, int x, int z, int margin) {
        if (margin < 0) {
            throw new IllegalArgumentException("radius must not be negative");
        }
        return x - margin >= chunk.m_45604_()
                && x + margin <= chunk.m_45608_()
                && z - margin >= chunk.m_45605_()
                && z + margin <= chunk.m_45609_();
    }

    public static boolean insideBuildHeight(int minimumHeight, int maximumHeight, int y, int radius) {
        if (maximumHeight <= minimumHeight || radius < 0) {
            throw new IllegalArgumentException("invalid build-height bounds");
        }
        // Needs y more than 3 above the minimum and y plus radius strictly below the maximum: with
        // bounds -64 and 320, y -60 passes, while y 315 with radius 5 fails.
        return y > minimumHeight + 3 && y + radius < maximumHeight;
    }
}

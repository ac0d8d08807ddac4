/*
 * Immutable inclusive block region with containment, horizontal distance and center queries. The
 * compact constructor rejects any min greater than its max, so every instance covers at least one
 * block on each axis.
 */
package de.quavero.settlements.runtime.api;

import net.minecraft.core.BlockPos;

/** Inclusive immutable block-space bounds. */
public record BlockBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /**
     * Equal min and max is allowed and gives a one-block-thick box on that axis.
     */
    public BlockBox {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("invalid bounds");
        }
    }

    /** Builds inclusive bounds from two opposite block corners in either order. */
    public static BlockBox enclosing(BlockPos first, BlockPos second) {
        // Each axis takes the smaller coordinate as min and the larger as max, so the constructor
        // check cannot fail here.
        return new BlockBox(Math.min(first.m_123341_(), second.m_123341_()), Math.min(first.m_123342_(), second.m_123342_()),
                Math.min(first.m_123343_(), second.m_123343_()), Math.max(first.m_123341_(), second.m_123341_()),
                Math.max(first.m_123342_(), second.m_123342_()), Math.max(first.m_123343_(), second.m_123343_()));
    }

    /** Squared X/Z distance from the position to the bounds; Y is ignored. */
    public long horizontalDistanceSquared(BlockPos position) {
        // Per axis the gap is zero inside the bounds, else the distance to the nearer face,
        // computed in long to avoid int overflow. Example: x=5 with minX=10 gives 5, z inside
        // gives 0, result 25.
        long x = position.m_123341_() < minX ? (long) minX - position.m_123341_()
                : position.m_123341_() > maxX ? (long) position.m_123341_() - maxX : 0L;
        long z = position.m_123343_() < minZ ? (long) minZ - position.m_123343_()
                : position.m_123343_() > maxZ ? (long) position.m_123343_() - maxZ : 0L;
        return x * x + z * z;
    }

    public boolean contains(BlockPos position) {
        return position.m_123341_() >= minX && position.m_123341_() <= maxX && position.m_123342_() >= minY
                && position.m_123342_() <= maxY && position.m_123343_() >= minZ && position.m_123343_() <= maxZ;
    }

    /** Containment in the bounds grown by a horizontal and a vertical margin. */
    public boolean containsExpanded(BlockPos position, int horizontal, int vertical) {
        // Margins use int arithmetic; a negative margin shrinks the box instead of growing it.
        return position.m_123341_() >= minX - horizontal && position.m_123341_() <= maxX + horizontal
                && position.m_123342_() >= minY - vertical && position.m_123342_() <= maxY + vertical
                && position.m_123343_() >= minZ - horizontal && position.m_123343_() <= maxZ + horizontal;
    }

    public BlockPos center() {
        // Integer division rounds toward min: bounds 0..3 give 1 and 0..4 give 2.
        return new BlockPos(minX + (maxX - minX) / 2, minY + (maxY - minY) / 2, minZ + (maxZ - minZ) / 2);
    }
}

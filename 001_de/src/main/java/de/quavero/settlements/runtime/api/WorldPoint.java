/*
 * Block position tagged with a non-blank dimension string, convertible from a level and BlockPos
 * and back to a BlockPos that drops the dimension.
 */
package de.quavero.settlements.runtime.api;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public record WorldPoint(String dimension, int x, int y, int z) {
    public WorldPoint {
        if (dimension == null || dimension.isBlank())
            throw new IllegalArgumentException("dimension is required");
    }

    /**
     * The dimension string is taken from the level through m_46472_().m_135782_(), and the three
     * BlockPos values are passed in the record's x, y, z order.
     */
    public static WorldPoint of(ServerLevel level, BlockPos position) {
        return new WorldPoint(level.m_46472_().m_135782_().toString(),
                position.m_123341_(), position.m_123342_(), position.m_123343_());
    }

    public BlockPos blockPos() { return new BlockPos(x, y, z); }
}

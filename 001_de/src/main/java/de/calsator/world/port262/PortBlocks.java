/*
 * Forwards a single query to the block state's motion check; the private constructor keeps this
 * static holder from being instantiated.
 */
package de.calsator.world.port262;

import net.minecraft.world.level.block.state.BlockState;

/** Block state queries whose form changed in the newer API. */
public final class PortBlocks {
    private PortBlocks() {
    }

    /** Whether the state stops entity movement (a solid, non-passable block). */
    public static boolean blocksMotion(BlockState state) {
        return state.m_280555_();
    }
}

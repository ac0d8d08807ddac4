package com.ixnovik.cities.city.terrain.v2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Classifies single cells of detached terrain into exact facts. The root names the classifier's
 * complete rules, so a terrain source bound to one root is never read with another.
 */
public interface ExactTerrainCellClassifier {
    /** SHA-256 of the classifier's rules. */
    String rootSha256();

    /**
     * The facts of the cell at the position; the states are the ones the detached terrain holds
     * there.
     */
    ExactTerrainPatch.CellFacts classify(BlockGetter detachedTerrain, BlockPos position, BlockState blockState,
                                         FluidState fluidState);
}

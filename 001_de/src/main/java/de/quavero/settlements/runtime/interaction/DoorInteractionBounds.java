package de.quavero.settlements.runtime.interaction;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Supplies the positions protected together with a door interaction. */
public interface DoorInteractionBounds {
    /**
     * Returns every position that is protected together with the door at base.
     */
    List<BlockPos> protectedInteractionPositions(Level level, BlockPos base, BlockState state);
}

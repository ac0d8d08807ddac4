/*
 * Lets a block state declare its own seats. A seat lookup reads seatSpec, and canSitDown by
 * default allows sitting exactly when that spec is non-null.
 */
package com.ixnovik.cities.leisure.seat;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block of our own that declares its seats itself. `Sittables` asks it for the seat spots of a
 * state; a null spec means this state offers no seat (e.g. the wrong half of a two-block prop).
 */
public interface LeisureSeat {
    /** The seat spots of this state, in 16ths of the block, or null when it has none. */
    @Nullable SeatSpec seatSpec(BlockState state);

    /** Whether the player may sit down now; a closed door or similar refuses. Open by default. */
    default boolean canSitDown(BlockState state, BlockPos pos, Player player) {
        // Blocks that refuse in some states override this; without an override, a state with no
        // seats also refuses.
        return seatSpec(state) != null;
    }
}

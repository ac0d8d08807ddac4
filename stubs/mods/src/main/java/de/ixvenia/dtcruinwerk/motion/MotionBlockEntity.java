// Stand-in for de.ixvenia.dtcruinwerk.motion.MotionBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcruinwerk.motion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A ruin part that moves (door, hatch): when it was last closed, so the animation can finish. */
public class MotionBlockEntity extends BlockEntity {
    public long closedNanos;

    public MotionBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void closed() {
        closedNanos = System.nanoTime();
    }
}

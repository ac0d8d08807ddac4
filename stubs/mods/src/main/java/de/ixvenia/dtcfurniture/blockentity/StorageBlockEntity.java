// Stand-in for de.ixvenia.dtcfurniture.blockentity.StorageBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcfurniture.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Storage furniture (cupboards, drawers). On the client it counts the players seen with it open
 * and when it was last closed, so the door animation can finish.
 */
public class StorageBlockEntity extends BlockEntity {
    public int clientSeenOpen;
    public long clientClosedNanos;

    public StorageBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A player opened it (client view). */
    public void clientOpened() {
        clientSeenOpen++;
    }

    /** A player closed it (client view); the last one records the time. */
    public void clientClosed() {
        if (clientSeenOpen > 0 && --clientSeenOpen == 0) clientClosedNanos = System.nanoTime();
    }
}

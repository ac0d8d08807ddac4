// Stand-in for de.ixvenia.dtczombie.uv.UvLampBlockEntity (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.uv;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A UV floodlight that keeps zombies away while powered. Power is confirmed by the power network
 * each tick it arrives; it counts as present for {@link #GRACE_TICKS} ticks after.
 */
public class UvLampBlockEntity extends BlockEntity {
    public static final long GRACE_TICKS = 40L;

    private long lastPowered = Long.MIN_VALUE;

    public UvLampBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The network delivered power at this game time. */
    public void confirmPower(long gameTime) {
        lastPowered = gameTime;
    }

    /** Whether power was confirmed within the grace period before {@code gameTime}. */
    public boolean hasConfirmedPower(long gameTime) {
        return lastPowered != Long.MIN_VALUE && gameTime >= lastPowered && gameTime - lastPowered <= GRACE_TICKS;
    }
}

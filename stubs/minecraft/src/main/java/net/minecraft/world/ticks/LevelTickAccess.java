// Stand-in for net.minecraft.world.ticks.LevelTickAccess (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** Ticks of a whole level. */
public interface LevelTickAccess<T> extends TickAccess<T> {
    boolean willTickThisTick(BlockPos pos, T type);
    boolean hasScheduledTick(BlockPos pos, T type);

    default boolean m_183588_(BlockPos pos, T type) { return willTickThisTick(pos, type); }
    default boolean m_183582_(BlockPos pos, T type) { return hasScheduledTick(pos, type); }
}

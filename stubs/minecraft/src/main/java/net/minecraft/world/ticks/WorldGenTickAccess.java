// Stand-in for net.minecraft.world.ticks.WorldGenTickAccess (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

import java.util.function.Function;
import net.minecraft.core.BlockPos;

/** The ticks of a generation region: each goes to the tick container of the chunk at its position. */
public class WorldGenTickAccess<T> implements LevelTickAccess<T> {
    private final Function<BlockPos, TickAccess<T>> containerGetter;

    public WorldGenTickAccess(Function<BlockPos, TickAccess<T>> containerGetter) {
        this.containerGetter = containerGetter;
    }

    /**
     * Always false in this stub. Minecraft asks the tick container of the chunk at pos.
     */
    @Override public boolean hasScheduledTick(BlockPos pos, T type) { return false; }
    /** schedule: the tick goes to the container of the chunk at its position. */
    @Override public void m_183393_(ScheduledTick<T> tick) { containerGetter.apply(tick.pos()).schedule(tick); }
    @Override public void schedule(ScheduledTick<T> tick) { m_183393_(tick); }
    @Override public boolean willTickThisTick(BlockPos pos, T type) { return false; }
    @Override public int count() { return 0; }
}

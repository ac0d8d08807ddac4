// Stand-in for net.minecraft.world.ticks.LevelTicks (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;

/** The scheduled ticks of a level, run in due order. */
public class LevelTicks<T> implements LevelTickAccess<T> {
    private final PriorityQueue<ScheduledTick<T>> queue = new PriorityQueue<>(ScheduledTick.DRAIN_ORDER);
    private long currentTick = Long.MIN_VALUE;

    @Override
    public synchronized void schedule(ScheduledTick<T> tick) {
        if (!hasScheduledTick(tick.pos(), tick.type())) queue.add(tick);
    }

    @Override public synchronized int count() { return queue.size(); }

    @Override
    public synchronized boolean willTickThisTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : queue) {
            if (t.triggerTick() <= currentTick && t.pos().equals(pos) && t.type() == type) return true;
        }
        return false;
    }

    @Override
    public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> t : queue) {
            if (t.pos().equals(pos) && t.type() == type) return true;
        }
        return false;
    }

    /** Runs the ticks due by gameTime (at most maxTicks) in order. */
    public void tick(long gameTime, int maxTicks, BiConsumer<BlockPos, T> runner) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        synchronized (this) {
            this.currentTick = gameTime;
            while (!queue.isEmpty() && queue.peek().triggerTick() <= gameTime && due.size() < maxTicks) due.add(queue.poll());
        }
        for (ScheduledTick<T> t : due) runner.accept(t.pos(), t.type());
    }
    public void m_193225_(long gameTime, int maxTicks, BiConsumer<BlockPos, T> runner) { tick(gameTime, maxTicks, runner); }
}

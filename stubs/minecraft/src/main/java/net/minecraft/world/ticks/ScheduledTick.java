// Stand-in for net.minecraft.world.ticks.ScheduledTick (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

import java.util.Comparator;
import net.minecraft.core.BlockPos;

/** A block or fluid tick due at a game time. */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {
    /** Due time, then priority, then scheduling order. */
    public static final Comparator<ScheduledTick<?>> DRAIN_ORDER = Comparator.<ScheduledTick<?>>comparingLong(ScheduledTick::triggerTick)
            .thenComparing(ScheduledTick::priority).thenComparingLong(ScheduledTick::subTickOrder);

    public ScheduledTick(T type, BlockPos pos, long triggerTick, long subTickOrder) {
        this(type, pos, triggerTick, TickPriority.NORMAL, subTickOrder);
    }

    public ScheduledTick {
        pos = pos.immutable();
    }

    public T f_193376_() { return type; }
    public BlockPos f_193377_() { return pos; }
    public long f_193378_() { return triggerTick; }
    public TickPriority f_193379_() { return priority; }
    public long f_193380_() { return subTickOrder; }
}

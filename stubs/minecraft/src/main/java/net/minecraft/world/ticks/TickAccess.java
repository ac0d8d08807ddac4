// Stand-in for net.minecraft.world.ticks.TickAccess (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

/** Takes scheduled ticks. */
public interface TickAccess<T> {
    void schedule(ScheduledTick<T> tick);
    int count();

    default void m_183393_(ScheduledTick<T> tick) { schedule(tick); }
    default int m_183574_() { return count(); }
}

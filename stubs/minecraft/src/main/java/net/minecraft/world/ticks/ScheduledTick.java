// Stand-in for net.minecraft.world.ticks.ScheduledTick (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

public class ScheduledTick<T0> {
}

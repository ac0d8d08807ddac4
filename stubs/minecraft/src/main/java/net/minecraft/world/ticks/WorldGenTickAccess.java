// Stand-in for net.minecraft.world.ticks.WorldGenTickAccess (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.ticks;

public class WorldGenTickAccess<T0> {
}

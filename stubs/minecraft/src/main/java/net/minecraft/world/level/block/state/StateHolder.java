// Stand-in for net.minecraft.world.level.block.state.StateHolder (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state;

public class StateHolder<T0, T1> {
}

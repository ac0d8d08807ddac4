// Stand-in for net.minecraft.world.level.block.state.StateDefinition (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state;

public class StateDefinition<T0, T1> {
    public static class Builder {
    }
}

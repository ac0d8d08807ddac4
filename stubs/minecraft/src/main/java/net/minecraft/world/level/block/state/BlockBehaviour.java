// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block.state;

public class BlockBehaviour {
    public static class BlockStateBase {
    }
    public static class OffsetType {
    }
    public static class Properties {
    }
}

// Stand-in for net.minecraft.world.item.context.BlockPlaceContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}

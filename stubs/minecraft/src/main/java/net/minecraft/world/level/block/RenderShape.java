// Stand-in for net.minecraft.world.level.block.RenderShape (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}

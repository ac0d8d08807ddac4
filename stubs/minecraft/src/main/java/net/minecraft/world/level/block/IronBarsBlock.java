// Stand-in for net.minecraft.world.level.block.IronBarsBlock (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

public class IronBarsBlock {
}

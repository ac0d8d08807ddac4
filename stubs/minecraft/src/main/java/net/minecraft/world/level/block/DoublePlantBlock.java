// Stand-in for net.minecraft.world.level.block.DoublePlantBlock (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}

// Stand-in for net.minecraft.commands.arguments.blocks.BlockStateParser (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}

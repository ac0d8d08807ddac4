// Stand-in for net.minecraft.client.renderer.block.BlockModelShaper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
}

// Stand-in for net.minecraft.client.renderer.block.model.BlockFaceUV (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

public class BlockFaceUV {
}

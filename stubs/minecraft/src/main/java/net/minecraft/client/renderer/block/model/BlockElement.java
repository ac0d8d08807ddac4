// Stand-in for net.minecraft.client.renderer.block.model.BlockElement (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

public class BlockElement {
}

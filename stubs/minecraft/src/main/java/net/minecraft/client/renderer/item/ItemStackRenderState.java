// Stand-in for net.minecraft.client.renderer.item.ItemStackRenderState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}

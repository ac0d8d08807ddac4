// Stand-in for net.minecraft.client.renderer.block.model.FaceBakery (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.block.model;

public class FaceBakery {
}

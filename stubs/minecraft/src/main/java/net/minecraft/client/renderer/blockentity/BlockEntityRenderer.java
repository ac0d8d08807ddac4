// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T0, T1> {
}

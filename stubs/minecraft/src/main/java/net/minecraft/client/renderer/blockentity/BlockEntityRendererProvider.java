// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
    public static class Context {
    }
}

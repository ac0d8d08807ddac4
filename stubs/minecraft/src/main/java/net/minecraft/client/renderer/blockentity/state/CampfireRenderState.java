// Stand-in for net.minecraft.client.renderer.blockentity.state.CampfireRenderState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.blockentity.state;

public interface CampfireRenderState {
}

// Stand-in for net.minecraft.client.renderer.state.level.CameraRenderState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}

// Stand-in for net.minecraft.client.renderer.state.level.CameraRenderState (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as taken for one frame. */
public class CameraRenderState {
    public Vec3 pos;
    public boolean initialized;
}

// Stand-in for net.minecraft.client.renderer.culling.Frustum (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.culling;

public class Frustum {
}

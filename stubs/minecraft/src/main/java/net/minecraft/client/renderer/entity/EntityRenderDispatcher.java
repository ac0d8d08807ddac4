// Stand-in for net.minecraft.client.renderer.entity.EntityRenderDispatcher (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}

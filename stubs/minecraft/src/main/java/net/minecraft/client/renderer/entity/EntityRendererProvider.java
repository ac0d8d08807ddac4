// Stand-in for net.minecraft.client.renderer.entity.EntityRendererProvider (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}

// Stand-in for net.minecraft.client.renderer.entity.NoopRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.entity;

public class NoopRenderer {
}

// Stand-in for net.minecraft.client.resources.metadata.animation.FrameSize (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.metadata.animation;

/** The size of one animation frame. */
public record FrameSize(int width, int height) {
}

// Stand-in for net.minecraft.client.resources.metadata.animation.FrameSize (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.metadata.animation;

public class FrameSize {
}

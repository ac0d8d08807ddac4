// Stand-in for net.minecraft.client.resources.metadata.animation.AnimationMetadataSection (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.resources.metadata.animation;

public class AnimationMetadataSection {
}

// Stand-in for net.minecraft.resources.ResourceLocation (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.resources;

public class ResourceLocation {
}

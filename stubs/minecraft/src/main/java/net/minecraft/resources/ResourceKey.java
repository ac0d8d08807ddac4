// Stand-in for net.minecraft.resources.ResourceKey (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.resources;

public class ResourceKey<T0> {
}

// Stand-in for net.minecraftforge.resource.ResourcePackLoader (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.resource;

public class ResourcePackLoader {
}

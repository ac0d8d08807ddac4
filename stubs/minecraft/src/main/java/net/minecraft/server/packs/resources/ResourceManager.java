// Stand-in for net.minecraft.server.packs.resources.ResourceManager (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}

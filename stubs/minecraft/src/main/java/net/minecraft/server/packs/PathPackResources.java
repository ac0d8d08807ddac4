// Stand-in for net.minecraft.server.packs.PathPackResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs;

public class PathPackResources {
}

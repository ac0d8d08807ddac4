// Stand-in for net.minecraft.server.level.ServerChunkCache (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

public class ServerChunkCache {
}

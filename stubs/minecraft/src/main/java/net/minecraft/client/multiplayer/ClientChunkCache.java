// Stand-in for net.minecraft.client.multiplayer.ClientChunkCache (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
}

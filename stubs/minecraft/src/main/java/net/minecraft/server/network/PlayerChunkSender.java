// Stand-in for net.minecraft.server.network.PlayerChunkSender (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.network;

public class PlayerChunkSender {
}

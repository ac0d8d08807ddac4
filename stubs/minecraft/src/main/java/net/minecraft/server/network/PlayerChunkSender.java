// Stand-in for net.minecraft.server.network.PlayerChunkSender (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.network;

/** Sends chunks to a player in the newer protocol; only named as a mixin target. */
public class PlayerChunkSender {
}

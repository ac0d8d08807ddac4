// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

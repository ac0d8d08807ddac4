// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket {
}

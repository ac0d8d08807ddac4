// Stand-in for net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.network.protocol.game;

public class ServerboundContainerButtonClickPacket {
}

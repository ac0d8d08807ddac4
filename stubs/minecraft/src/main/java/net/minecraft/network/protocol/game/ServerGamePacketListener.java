// Stand-in for net.minecraft.network.protocol.game.ServerGamePacketListener (outside code that cannot be had here): the server's handler of play packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);
}

// Stand-in for net.minecraft.network.protocol.game.ServerboundContainerClosePacket (outside code that cannot be had here): the client closed the screen of a menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ServerboundContainerClosePacket implements Packet<ServerGamePacketListener> {
    private final int containerId;

    public ServerboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeByte(containerId);
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) {
        handler.handleContainerClose(this);
    }

    public int m_179584_() {
        return containerId;
    }
}

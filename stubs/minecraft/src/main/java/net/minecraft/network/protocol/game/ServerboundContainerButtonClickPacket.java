// Stand-in for net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket (outside code that cannot be had here): a click on a button of an open container screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ServerboundContainerButtonClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int buttonId;

    public ServerboundContainerButtonClickPacket(int containerId, int buttonId) {
        this.containerId = containerId;
        this.buttonId = buttonId;
    }

    public ServerboundContainerButtonClickPacket(FriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.readByte());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeByte(containerId);
        buffer.writeByte(buttonId);
    }

    @Override
    public void m_5797_(ServerGamePacketListener handler) {
        handler.handleContainerButtonClick(this);
    }

    public int m_133934_() {
        return containerId;
    }

    public int m_133935_() {
        return buttonId;
    }
}

// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (outside code that cannot be had here): the title shown in the middle of the screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) {
        this.text = text;
    }

    public ClientboundSetTitleTextPacket(FriendlyByteBuf buffer) {
        this.text = buffer.m_130238_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130083_(text);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.setTitleText(this);
    }

    public Component text() {
        return text;
    }
}

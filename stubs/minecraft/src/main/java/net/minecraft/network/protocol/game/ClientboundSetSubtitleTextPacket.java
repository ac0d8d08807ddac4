// Stand-in for net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (outside code that cannot be had here): the subtitle shown under the title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetSubtitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetSubtitleTextPacket(Component text) {
        this.text = text;
    }

    public ClientboundSetSubtitleTextPacket(FriendlyByteBuf buffer) {
        this.text = buffer.m_130238_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130083_(text);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.setSubtitleText(this);
    }

    public Component text() {
        return text;
    }
}

// Stand-in for net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket (outside code that cannot be had here): fade-in, stay and fade-out ticks of the title.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    public ClientboundSetTitlesAnimationPacket(FriendlyByteBuf buffer) {
        this(buffer.readInt(), buffer.readInt(), buffer.readInt());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.writeInt(fadeIn);
        buffer.writeInt(stay);
        buffer.writeInt(fadeOut);
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) {
        handler.setTitlesAnimation(this);
    }

    public int m_179412_() {
        return fadeIn;
    }

    public int m_179413_() {
        return stay;
    }

    public int m_179414_() {
        return fadeOut;
    }
}

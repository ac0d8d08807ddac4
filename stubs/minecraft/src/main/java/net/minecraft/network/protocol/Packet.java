// Stand-in for net.minecraft.network.protocol.Packet (outside code that cannot be had here): a message between client and server, written to a buffer and handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void m_5779_(FriendlyByteBuf buffer);

    void m_5797_(T handler);

    default boolean m_6588_() {
        return false;
    }
}

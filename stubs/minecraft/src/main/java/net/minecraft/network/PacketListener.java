// Stand-in for net.minecraft.network.PacketListener (outside code that cannot be had here): the side of a connection that handles incoming packets.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public interface PacketListener {
    /** Called when the connection closes. */
    void m_7026_(Component reason);

    /** Whether the connection is still open for this listener. */
    boolean m_6198_();
}
